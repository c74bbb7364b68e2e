/*
 * FAQ screen built as an accordion of eleven question-and-answer text pairs. onCreate registers
 * the activity in ActivityRegistry, binds each pair and hides every answer. onClick then toggles
 * answers, and opening any answer hides all the others, so at most one answer is visible at a
 * time. The back button finishes the screen.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.activity.ActivityRegistry;

import kr.welvilin.kyauth.R;

public class activity_FAQ extends Activity implements View.OnClickListener {

	public ImageButton m_objBackBtn;

    /**
     * Questions and answers pair by number. Q1 binds textview_a and Qn binds textview_an; A1 binds
     * textview_b and An binds textview_bn. Each case in onClick relies on its answer field
     * matching its question id.
     */
    public TextView m_aTextQ1, m_aTextA1;
    public TextView m_aTextQ2, m_aTextA2;
    public TextView m_aTextQ3, m_aTextA3;
    public TextView m_aTextQ4, m_aTextA4;
    public TextView m_aTextQ5, m_aTextA5;
    public TextView m_aTextQ6, m_aTextA6;
    public TextView m_aTextQ7, m_aTextA7;
    public TextView m_aTextQ8, m_aTextA8;
    public TextView m_aTextQ9, m_aTextA9;
	public TextView m_aTextQ10, m_aTextA10;
	public TextView m_aTextQ11, m_aTextA11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration happens before super.onCreate, so the activity is already in the shared
		// list if any later setup step throws.
		ActivityRegistry.activities.add(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		
		m_objBackBtn = (ImageButton) findViewById(R.id.back);
		m_objBackBtn.setOnClickListener(this);
		
		m_aTextQ1 = (TextView) findViewById(R.id.textview_a);
		// Every answer also gets this listener, but no case in onClick matches an answer id.
		// Tapping an answer therefore does nothing, and only its question can close it.
		m_aTextQ1.setOnClickListener(this);
        m_aTextA1 = (TextView) findViewById(R.id.textview_b);
        m_aTextA1.setOnClickListener(this);
        // All answers start GONE. The at-most-one-visible rule depends on this starting state,
        // because a case hides the other answers only when it opens its own.
        m_aTextA1.setVisibility(View.GONE);
        m_aTextQ2 = (TextView) findViewById(R.id.textview_a2);
        m_aTextQ2.setOnClickListener(this);
        m_aTextA2 = (TextView) findViewById(R.id.textview_b2);
        m_aTextA2.setOnClickListener(this);
        m_aTextA2.setVisibility(View.GONE);
        m_aTextQ3 = (TextView) findViewById(R.id.textview_a3);
        m_aTextQ3.setOnClickListener(this);
        m_aTextA3 = (TextView) findViewById(R.id.textview_b3);
        m_aTextA3.setOnClickListener(this);
        m_aTextA3.setVisibility(View.GONE);
        m_aTextQ4 = (TextView) findViewById(R.id.textview_a4);
        m_aTextQ4.setOnClickListener(this);
        m_aTextA4 = (TextView) findViewById(R.id.textview_b4);
        m_aTextA4.setOnClickListener(this);
        m_aTextA4.setVisibility(View.GONE);
        m_aTextQ5 = (TextView) findViewById(R.id.textview_a5);
        m_aTextQ5.setOnClickListener(this);
        m_aTextA5 = (TextView) findViewById(R.id.textview_b5);
        m_aTextA5.setOnClickListener(this);
        m_aTextA5.setVisibility(View.GONE);
        m_aTextQ6 = (TextView) findViewById(R.id.textview_a6);
        m_aTextQ6.setOnClickListener(this);
        m_aTextA6 = (TextView) findViewById(R.id.textview_b6);
        m_aTextA6.setOnClickListener(this);
        m_aTextA6.setVisibility(View.GONE);
        m_aTextQ7 = (TextView) findViewById(R.id.textview_a7);
        m_aTextQ7.setOnClickListener(this);
        m_aTextA7 = (TextView) findViewById(R.id.textview_b7);
        m_aTextA7.setOnClickListener(this);
        m_aTextA7.setVisibility(View.GONE);
        m_aTextQ8 = (TextView) findViewById(R.id.textview_a8);
        m_aTextQ8.setOnClickListener(this);
        m_aTextA8 = (TextView) findViewById(R.id.textview_b8);
        m_aTextA8.setOnClickListener(this);
        m_aTextA8.setVisibility(View.GONE);
        m_aTextQ9 = (TextView) findViewById(R.id.textview_a9);
        m_aTextQ9.setOnClickListener(this);
        m_aTextA9 = (TextView) findViewById(R.id.textview_b9);
        m_aTextA9.setOnClickListener(this);
        m_aTextA9.setVisibility(View.GONE);
		m_aTextQ10 = (TextView) findViewById(R.id.textview_a10);
		m_aTextQ10.setOnClickListener(this);
		m_aTextA10 = (TextView) findViewById(R.id.textview_b10);
		m_aTextA10.setOnClickListener(this);
		m_aTextA10.setVisibility(View.GONE);
		m_aTextQ11 = (TextView) findViewById(R.id.textview_a11);
		m_aTextQ11.setOnClickListener(this);
		m_aTextA11 = (TextView) findViewById(R.id.textview_b11);
		m_aTextA11.setOnClickListener(this);
		m_aTextA11.setVisibility(View.GONE);

	}

	
	@Override
	public void onClick(View v)
	{
		// There is no default case, so any id other than back and the eleven questions, including
		// every answer id, is ignored. Each question case has the same shape: if its answer is
		// GONE, it shows that answer and sets the other ten to GONE; otherwise it hides only its
		// own answer.
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.textview_a:
			// The test is for GONE, not VISIBLE. An answer in any other state counts as open, and
			// tapping its question only hides it.
			if(m_aTextA1.getVisibility() == View.GONE)
			{
				m_aTextA1.setVisibility(View.VISIBLE);
				m_aTextA2.setVisibility(View.GONE);
	            m_aTextA3.setVisibility(View.GONE);
	            m_aTextA4.setVisibility(View.GONE);
	            m_aTextA5.setVisibility(View.GONE);
	            m_aTextA6.setVisibility(View.GONE);
	            m_aTextA7.setVisibility(View.GONE);
	            m_aTextA8.setVisibility(View.GONE);
	            m_aTextA9.setVisibility(View.GONE);
				m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
			}
			else
			{
                // Closing touches only this answer. The others are already GONE, because opening
                // any answer hid them.
                m_aTextA1.setVisibility(View.GONE);
			}
			break;
		case R.id.textview_a2:
			// From the all-hidden start, two taps on Q2 show A2 and then hide it, which returns
			// the screen to the state onCreate left.
			if(m_aTextA2.getVisibility() == View.GONE)
            { 
            	m_aTextA1.setVisibility(View.GONE);
    			m_aTextA2.setVisibility(View.VISIBLE);
    			m_aTextA3.setVisibility(View.GONE);
    			m_aTextA4.setVisibility(View.GONE);
    			m_aTextA5.setVisibility(View.GONE);
    			m_aTextA6.setVisibility(View.GONE);
    			m_aTextA7.setVisibility(View.GONE);
    			m_aTextA8.setVisibility(View.GONE);
    			m_aTextA9.setVisibility(View.GONE);
    			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
            }
            else
                 m_aTextA2.setVisibility(View.GONE);
            break;
        case R.id.textview_a3:
			// Opening A3 writes all eleven visibilities even when at most one other answer was
			// open. The calls on answers that are already GONE have no visible effect.
			if(m_aTextA3.getVisibility() == View.GONE)
            { 
            	m_aTextA1.setVisibility(View.GONE);
    			m_aTextA2.setVisibility(View.GONE);
    			m_aTextA3.setVisibility(View.VISIBLE);
    			m_aTextA4.setVisibility(View.GONE);
    			m_aTextA5.setVisibility(View.GONE);
    			m_aTextA6.setVisibility(View.GONE);
    			m_aTextA7.setVisibility(View.GONE);
    			m_aTextA8.setVisibility(View.GONE);
    			m_aTextA9.setVisibility(View.GONE);
    			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
            }
            else
                 m_aTextA3.setVisibility(View.GONE);
            break;
        case R.id.textview_a4:
			// Example: with A4 open, tapping Q1 hides A4 only through the textview_a case's own
			// list of ten GONE calls. That is why every case must name every other answer.
			if(m_aTextA4.getVisibility() == View.GONE)
            { 
            	m_aTextA1.setVisibility(View.GONE);
    			m_aTextA2.setVisibility(View.GONE);
    			m_aTextA3.setVisibility(View.GONE);
    			m_aTextA4.setVisibility(View.VISIBLE);
    			m_aTextA5.setVisibility(View.GONE);
    			m_aTextA6.setVisibility(View.GONE);
    			m_aTextA7.setVisibility(View.GONE);
    			m_aTextA8.setVisibility(View.GONE);
    			m_aTextA9.setVisibility(View.GONE);
    			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
            }
            else
                 m_aTextA4.setVisibility(View.GONE);
            break;
        case R.id.textview_a5:
			if(m_aTextA5.getVisibility() == View.GONE)
           { 
        	   m_aTextA1.setVisibility(View.GONE);
      			m_aTextA2.setVisibility(View.GONE);
      			m_aTextA3.setVisibility(View.GONE);
      			m_aTextA4.setVisibility(View.GONE);
      			m_aTextA5.setVisibility(View.VISIBLE);
      			m_aTextA6.setVisibility(View.GONE);
      			m_aTextA7.setVisibility(View.GONE);
      			m_aTextA8.setVisibility(View.GONE);
      			m_aTextA9.setVisibility(View.GONE);
      			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
           }
           else
                m_aTextA5.setVisibility(View.GONE);
           break;
        case R.id.textview_a6:
			if(m_aTextA6.getVisibility() == View.GONE)
           { 
        	   m_aTextA1.setVisibility(View.GONE);
      			m_aTextA2.setVisibility(View.GONE);
      			m_aTextA3.setVisibility(View.GONE);
      			m_aTextA4.setVisibility(View.GONE);
      			m_aTextA5.setVisibility(View.GONE);
      			m_aTextA6.setVisibility(View.VISIBLE);
      			m_aTextA7.setVisibility(View.GONE);
      			m_aTextA8.setVisibility(View.GONE);
      			m_aTextA9.setVisibility(View.GONE);
      			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
           }
           else
                 m_aTextA6.setVisibility(View.GONE);
           break;
        case R.id.textview_a7:
			// Trace from A9 open: A7 is GONE, so A1 to A6 and A8 to A11 are set GONE and A7 is set
			// VISIBLE. Afterwards only A7 shows.
			if(m_aTextA7.getVisibility() == View.GONE)
           { 
        	   m_aTextA1.setVisibility(View.GONE);
         		m_aTextA2.setVisibility(View.GONE);
         		m_aTextA3.setVisibility(View.GONE);
         		m_aTextA4.setVisibility(View.GONE);
         		m_aTextA5.setVisibility(View.GONE);
         		m_aTextA6.setVisibility(View.GONE);
         		m_aTextA7.setVisibility(View.VISIBLE);
         		m_aTextA8.setVisibility(View.GONE);
         		m_aTextA9.setVisibility(View.GONE);
				m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
           }
           else
            	 m_aTextA7.setVisibility(View.GONE);
           break;
        case R.id.textview_a8:
			if(m_aTextA8.getVisibility() == View.GONE)
           { 
        	   m_aTextA1.setVisibility(View.GONE);
        		m_aTextA2.setVisibility(View.GONE);
        		m_aTextA3.setVisibility(View.GONE);
        		m_aTextA4.setVisibility(View.GONE);
        		m_aTextA5.setVisibility(View.GONE);
        		m_aTextA6.setVisibility(View.GONE);
        		m_aTextA7.setVisibility(View.GONE);
        		m_aTextA8.setVisibility(View.VISIBLE);
        		m_aTextA9.setVisibility(View.GONE);
				m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
           }
           else
            	 m_aTextA8.setVisibility(View.GONE);
           break;
        case R.id.textview_a9:
			if(m_aTextA9.getVisibility() == View.GONE)
           { 
        	   m_aTextA1.setVisibility(View.GONE);
       			m_aTextA2.setVisibility(View.GONE);
       			m_aTextA3.setVisibility(View.GONE);
       			m_aTextA4.setVisibility(View.GONE);
       			m_aTextA5.setVisibility(View.GONE);
       			m_aTextA6.setVisibility(View.GONE);
       			m_aTextA7.setVisibility(View.GONE);
       			m_aTextA8.setVisibility(View.GONE);
       			m_aTextA9.setVisibility(View.VISIBLE);
       			m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.GONE);
           }
           else
            	 m_aTextA9.setVisibility(View.GONE);
           break;

		// Adding a twelfth pair needs a field, a binding and a GONE start in onCreate, plus a new
		// case here. It also needs a GONE line for the new answer in every existing case, or
		// opening another question would leave the new answer showing.
		case R.id.textview_a10:
			if(m_aTextA10.getVisibility() == View.GONE)
			{
				m_aTextA1.setVisibility(View.GONE);
				m_aTextA2.setVisibility(View.GONE);
				m_aTextA3.setVisibility(View.GONE);
				m_aTextA4.setVisibility(View.GONE);
				m_aTextA5.setVisibility(View.GONE);
				m_aTextA6.setVisibility(View.GONE);
				m_aTextA7.setVisibility(View.GONE);
				m_aTextA8.setVisibility(View.GONE);
				m_aTextA9.setVisibility(View.GONE);
				m_aTextA10.setVisibility(View.VISIBLE);
				m_aTextA11.setVisibility(View.GONE);
			}
			else
				m_aTextA10.setVisibility(View.GONE);
			break;

		case R.id.textview_a11:
			// As the last pair, the open branch sets A1 to A10 to GONE, which covers every other
			// answer bound in onCreate.
			if(m_aTextA11.getVisibility() == View.GONE)
			{
				m_aTextA1.setVisibility(View.GONE);
				m_aTextA2.setVisibility(View.GONE);
				m_aTextA3.setVisibility(View.GONE);
				m_aTextA4.setVisibility(View.GONE);
				m_aTextA5.setVisibility(View.GONE);
				m_aTextA6.setVisibility(View.GONE);
				m_aTextA7.setVisibility(View.GONE);
				m_aTextA8.setVisibility(View.GONE);
				m_aTextA9.setVisibility(View.GONE);
				m_aTextA10.setVisibility(View.GONE);
				m_aTextA11.setVisibility(View.VISIBLE);
			}
			else
				m_aTextA11.setVisibility(View.GONE);
			break;
			}

		}
	}
