package app.auth2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dealer.RoomViewHolder;
import app.dealer.SpinnerConfig;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

public class AgencyAdapter extends BaseAdapter {

	public LayoutInflater inflater = null;
	public ArrayList<SpinnerConfig> items = null;
	public int layoutRes = 0;
	public int threshold = 0;
	public RoomViewHolder holder;

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parentView) {

		if ( converView == null ) {
			converView = inflater.inflate(layoutRes, parentView, false);
			holder = new RoomViewHolder();
			holder.folderImage = (ImageView) converView.findViewById(R.id.folder_img);
			holder.roomNumber = (TextView) converView.findViewById(R.id.room_number);
			holder.authNowText = (TextView) converView.findViewById(R.id.auth_now);
			holder.authStateText = (TextView) converView.findViewById(R.id.authstate);
			converView.setTag(holder);
		}
		else
			holder = (RoomViewHolder)converView.getTag();

		if(threshold > items.get(position).maxValue)
		{
			holder.folderImage.setImageResource(R.drawable.folder_r);								// 색 바꾸기 (임계치 미만 = 빨간색)
		}
		else
		{
			holder.folderImage.setImageResource(R.drawable.folder_b);								// 색 바꾸기 (임계치 이상 = 파란색)
		}
		holder.roomNumber.setText(Integer.toString(items.get(position).minValue));				// 방번호 바꾸기
		holder.authNowText.setText(Integer.toString(items.get(position).maxValue));				// 인증수 바꾸기
		holder.authStateText.setText(items.get(position).title);								// 인증 상태 바꾸기

		return converView;
	}

	public AgencyAdapter(Context Act, int layout, ArrayList<SpinnerConfig> Items, int ThresHoldIn) {
		inflater = (LayoutInflater) Act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = Items;
		layoutRes = layout;
		threshold = ThresHoldIn;
	}

}
