/*
 * A read-only list adapter that shows each room's number, current auth count and status. A red or
 * blue folder icon shows whether the count falls below a threshold. Rows are disabled, so they
 * cannot be clicked or selected. Views are recycled through a RoomViewHolder kept as each row's
 * tag.
 */
package app.auth2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.dealer.RoomViewHolder;
import app.dealer.SpinnerConfig;

import java.util.ArrayList;

import kr.welvilin.kyauth.R;

public class RoomStatusAdapter extends BaseAdapter {

	public LayoutInflater inflater = null;
	public ArrayList<SpinnerConfig> items = null;
	public int layoutRes = 0;
	public int threshold = 0;
	/**
	 * This shared field is overwritten on every getView call and holds only the row being bound at
	 * the moment.
	 */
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
	public View getView(int position, View convertView, ViewGroup parentView) {

		// The layout must provide folder_img, room_number, auth_now and authstate. The holder is
		// built once per inflated view and reused when the view is recycled.
		if ( convertView == null ) {
			convertView = inflater.inflate(layoutRes, parentView, false);
			holder = new RoomViewHolder();
			holder.folderImage = convertView.findViewById(R.id.folder_img);
			holder.roomNumber = convertView.findViewById(R.id.room_number);
			holder.authNowText = convertView.findViewById(R.id.auth_now);
			holder.authStateText = convertView.findViewById(R.id.authstate);
			convertView.setTag(holder);
		}
		else
			holder = (RoomViewHolder)convertView.getTag();

		// The comparison is strict: with threshold 5, a maxValue of 4 shows red and a maxValue of
		// 5 shows blue.
		if(threshold > items.get(position).maxValue)
		{
			holder.folderImage.setImageResource(R.drawable.folder_r);								// 색 바꾸기 (임계치 미만 = 빨간색)
		}
		else
		{
			holder.folderImage.setImageResource(R.drawable.folder_b);								// 색 바꾸기 (임계치 이상 = 파란색)
		}
		holder.roomNumber.setText(Integer.toString(items.get(position).roomNumber));				// 방번호 바꾸기
		holder.authNowText.setText(Integer.toString(items.get(position).maxValue));				// 인증수 바꾸기
		holder.authStateText.setText(items.get(position).status);								// 인증 상태 바꾸기

		return convertView;
	}

	public RoomStatusAdapter(Context context, int layout, ArrayList<SpinnerConfig> rooms, int threshold) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = rooms;
		layoutRes = layout;
		this.threshold = threshold;
	}

}
