/*
 * Shows a back button and eight question/answer text pairs as an accordion. Every answer starts
 * hidden; tapping a question shows its answer and hides the other seven, and tapping it again
 * hides that answer. onCreate binds each view and makes the activity itself the single click
 * listener, and onClick dispatches on the clicked view's id, with the back button simply finishing
 * the screen. The visibility of the answer views is the only state the clicks read and change.
 */
package kr.welvilin.kyauth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import app.activity.ActivityRegistry;

import kr.welvilin.kyauth.R;

/**
 * 초기화면에 보일 다른 정보 및 FAQ 페이지
 */
public class activity_init_FAQ extends Activity implements OnClickListener {
	
	// 다른 정보 및 FAQ
	public ImageButton 	backButton;
	/**
	 * Each questionN pairs with answerN through the numeric suffix of its layout id (textview_a2
	 * with textview_b2, and so on), and the first pair uses the unsuffixed ids textview_a and
	 * textview_b.
	 */
	public TextView 		question1, answer1;
	public TextView 		question2, answer2;
	public TextView 		question3, answer3;
	public TextView 		question4, answer4;
	public TextView 		question5, answer5;
	public TextView 		question6, answer6;
	public TextView 		question7, answer7;
	public TextView 		question8, answer8;
	
	/**
	 * This flag is static, so every instance of this screen shares it. It becomes true only at the
	 * end of onCreate, after every view has been found and wired, and nothing in this class sets
	 * it back to false.
	 */
	public static boolean created = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The instance is added to the shared ActivityRegistry list before the superclass setup
		// and the layout lookups run, so it is registered even if a later step in onCreate throws.
		ActivityRegistry.activities.add(this); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_faq);
		
		 // Layout Variables
		backButton = (ImageButton)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		
		question1 = (TextView)findViewById(R.id.textview_a); 
		question1.setOnClickListener(this);
		
		answer1 = (TextView)findViewById(R.id.textview_b);  
		answer1.setOnClickListener(this);
		// Answers start GONE rather than INVISIBLE, so a collapsed answer takes no space and the
		// questions stack directly under each other. onClick compares against GONE to decide
		// whether to open or close an answer.
		answer1.setVisibility(View.GONE);
		
		question2 = (TextView)findViewById(R.id.textview_a2); 
		question2.setOnClickListener(this);
				
		answer2 = (TextView)findViewById(R.id.textview_b2);  
		answer2.setOnClickListener(this);
		answer2.setVisibility(View.GONE);
		
		question3 = (TextView)findViewById(R.id.textview_a3); 
		question3.setOnClickListener(this);
				
		answer3 = (TextView)findViewById(R.id.textview_b3);  
		answer3.setOnClickListener(this);
		answer3.setVisibility(View.GONE);
		
		question4 = (TextView)findViewById(R.id.textview_a4); 
		question4.setOnClickListener(this);
				
		answer4 = (TextView)findViewById(R.id.textview_b4);  
		answer4.setOnClickListener(this);
		answer4.setVisibility(View.GONE);
		
		question5 = (TextView)findViewById(R.id.textview_a5); 
		question5.setOnClickListener(this);
				
		answer5 = (TextView)findViewById(R.id.textview_b5);  
		answer5.setOnClickListener(this);
		answer5.setVisibility(View.GONE);
		
		question6 = (TextView)findViewById(R.id.textview_a6); 
		question6.setOnClickListener(this);
				
		answer6 = (TextView)findViewById(R.id.textview_b6);  
		answer6.setOnClickListener(this);
		answer6.setVisibility(View.GONE);
		
		question7 = (TextView)findViewById(R.id.textview_a7); 
		question7.setOnClickListener(this);
				
		answer7 = (TextView)findViewById(R.id.textview_b7);  
		answer7.setOnClickListener(this);
		answer7.setVisibility(View.GONE);
		
		question8 = (TextView)findViewById(R.id.textview_a8); 
		question8.setOnClickListener(this);
				
		answer8 = (TextView)findViewById(R.id.textview_b8);  
		answer8.setOnClickListener(this);
		answer8.setVisibility(View.GONE);
		
		created = true;
	}

	@Override
	public void onClick(View v) {
		// Every case follows the same pattern. Adding a ninth pair therefore means a new field,
		// its binding in onCreate, a new case here, and a GONE line for the new answer in each
		// existing case.
		switch(v.getId())
		{
		case R.id.back:
			this.finish();
			break;
		case R.id.textview_a:
			// When an answer opens, all eight answers are set explicitly, so at most one is
			// visible at any time. For example, with answer3 open, tapping question1 shows answer1
			// and hides answer3 in one pass.
			if (answer1.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.VISIBLE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer1.setVisibility(View.GONE);
			break;
		case R.id.textview_a2:
			if (answer2.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.VISIBLE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer2.setVisibility(View.GONE);
			break;
		case R.id.textview_a3:
			if (answer3.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.VISIBLE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer3.setVisibility(View.GONE);
			break;
		case R.id.textview_a4:
			if (answer4.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.VISIBLE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer4.setVisibility(View.GONE);
			break;
		case R.id.textview_a5:
			if (answer5.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.VISIBLE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer5.setVisibility(View.GONE);
			break;
		case R.id.textview_a6:
			if (answer6.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.VISIBLE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer6.setVisibility(View.GONE);
			break;
		case R.id.textview_a7:
			if (answer7.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.VISIBLE);
				answer8.setVisibility(View.GONE);
			}
			else
				answer7.setVisibility(View.GONE);
			break;
		case R.id.textview_a8:
			if (answer8.getVisibility() == View.GONE)
			{
				answer1.setVisibility(View.GONE);
				answer2.setVisibility(View.GONE);
				answer3.setVisibility(View.GONE);
				answer4.setVisibility(View.GONE);
				answer5.setVisibility(View.GONE);
				answer6.setVisibility(View.GONE);
				answer7.setVisibility(View.GONE);
				answer8.setVisibility(View.VISIBLE);
		        
			}
			else
				answer8.setVisibility(View.GONE);
			break;
		}
		
	}
}
