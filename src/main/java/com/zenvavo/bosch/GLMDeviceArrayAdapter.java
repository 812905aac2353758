/*
 * Renders each device row with its display name and a status word, and reuses row views through a
 * ViewHolder stored as the view's tag. The status comes from the activity's service: a row reads
 * connected or connecting only when its address matches the service's current device and that
 * state holds. Every other row, and every row when there is no service, reads disconnected. The
 * context passed in must be a BoschActivity, because the constructor casts it.
 */
package com.zenvavo.bosch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvavo.bosch.bluetooth.BLEService;
import com.zenvavo.bosch.bluetooth.MTBluetoothDevice;

import java.util.List;

/******************************************************************
 *
 *  GLMDeviceArrayAdapter
 *
 *  Custom Adapter for GLM Bluetooth device name and status.
 *
 */
public class GLMDeviceArrayAdapter extends ArrayAdapter<MTBluetoothDevice> {

	/**
	 * Used only to reach the service at draw time, so status text reflects the state at the last
	 * notifyDataSetChanged.
	 */
	private BoschActivity activity;


	public GLMDeviceArrayAdapter(Context context, int resource, int textViewResourceId, List<MTBluetoothDevice> objects) {
		super(context, resource, textViewResourceId, objects);
		activity = (BoschActivity) context;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		MTBluetoothDevice device = getItem(position);

		// A new row view is inflated only when there is no recycled view to reuse. Its two text
		// views are looked up once and kept in the tag, so recycled rows skip findViewById.
		if (null == convertView) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_device, null);

			TextView status = convertView.findViewById(R.id.device_status);
			TextView name = convertView.findViewById(R.id.device_name);

			viewHolder = new ViewHolder(status, name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.nameView.setText(device.getDisplayName());

		BLEService service = activity.getBluetoothService();
		if (service == null) {
			viewHolder.statusView.setText(R.string.disconnected);
		} else {
			MTBluetoothDevice connectedDevice = service.getCurrentDevice();

			// Rows are matched by hardware address, not by object identity, so a device instance
			// rebuilt with the same address still shows as connected.
			if (connectedDevice != null && connectedDevice.getDevice().getAddress().equals(device.getDevice().getAddress())) {
				if (service.isConnected()) {
					viewHolder.statusView.setText(R.string.connected);
				} else if (service.isConnecting()) {
					viewHolder.statusView.setText(R.string.connecting);
				} else {
					viewHolder.statusView.setText(R.string.disconnected);
				}
			} else {
				viewHolder.statusView.setText(R.string.disconnected);
			}
		}

		return convertView;
	}

	/*
	 * Holds the status and name views of a row.
	 */
	private static class ViewHolder {
		public TextView statusView;
		public TextView nameView;

		public ViewHolder(TextView statusView, TextView nameView) {
			this.statusView = statusView;
			this.nameView = nameView;
		}
	}
}
