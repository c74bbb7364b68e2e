/*
 * RecyclerView adapter that lists Bluetooth devices by name, one row per entry in the public
 * devices list. Rows are inflated with the stored context, and each holder looks up its name view
 * once. Code that changes devices must notify the adapter itself, since nothing here does.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.welvilin.kyauth.R;

public class DeviceAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View view = LayoutInflater.from(context).inflate(R.layout.adapter_le_device, parent, false);

        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        // Position of the holder within this adapter, or -1 when it is not bound to it
        int bindingPosition = holder.getBindingAdapterPosition();
        // The holder must be bound here, since a -1 position makes get throw.
        final BluetoothDevice device = devices.get(bindingPosition);
        holder.deviceName.setText(device.getName());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView deviceName;

        public DeviceViewHolder(View view) {
            super(view);
            // The name view is found once per holder, so binding never repeats the search.
            deviceName = view.findViewById(R.id.deviceNameTextView);
        }
    }
}
