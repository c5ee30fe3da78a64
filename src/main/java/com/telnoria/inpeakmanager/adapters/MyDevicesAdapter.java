/*
 * Fills a list with the devices saved in the app. Each row shows the device name, custom name and
 * software number, a details panel that the expand button shows or hides, an edit button, and a
 * radio button marking the current device. Edit and selection clicks go to the parent fragment
 * through openDevEditor and onCurrentDeviceChanged. The fragment passes a new list and current
 * device back through update, which redraws the rows. mCurrentDev is shared by update, the
 * selection click handler and getView's check of which row is current.
 */
package com.telnoria.inpeakmanager.adapters;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telnoria.inpeakmanager.R;
import com.telnoria.inpeakmanager.fragments.DevicesFragment;
import com.telnoria.inpeakmanager.utility.LSDevice;

import java.util.ArrayList;

/**
 * Adapter (baseAdapter) for devices already saved in app. It shows list of devieces with name and edit button.
 * Then, you can select device as primary
 */

public class MyDevicesAdapter extends BaseAdapter{

    /**
     * There are devices reference
     */
    private ArrayList<LSDevice> mMyDevices;
    /**
     * Activity context for inflater
     */
    private final Context mContext;
    /**
     * Parent Fragment
     */
    private final DevicesFragment mTarget;

    /**
     * Current master device reference
     */
    private LSDevice mCurrentDev;


    /**
     * Stores the caller's list reference as it is, so rows reflect that list's contents each time
     * the adapter redraws.
     */
    public MyDevicesAdapter(Context context, DevicesFragment target, ArrayList<LSDevice> devs, LSDevice curr)
    {
        mMyDevices = devs;
        mContext = context;
        mTarget = target;
        mCurrentDev = curr;

    }

    /**
     * Notifies adapter that some changes in data occured. Updates data and forces repaint
     * @param newlist New devices data list
     * @param current new current device reference
     */
    public void update(ArrayList<LSDevice> newlist, LSDevice current)
    {
        // A null current device keeps the previous one, so the list can be refreshed without
        // changing which row is checked.
        if (current != null)
            mCurrentDev = current;
        mMyDevices = newlist;
        notifyDataSetChanged();


    }


    @Override
    public int getCount() {
        return mMyDevices.size();
    }

    @Override
    public LSDevice getItem(int i) {
        return mMyDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an id names a different device once the list changes
        // order.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        // Rows are inflated once and their views kept in the tag. Details start hidden only on
        // first inflation, so a reused row keeps the details visibility it had before.
        if (view == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_my_device, viewGroup, false);

            holder.custName = view.findViewById(R.id.row_my_device_cust_name);
            holder.editBtn = view.findViewById(R.id.row_my_edit);
            holder.selection = view.findViewById(R.id.row_my_selection);

            holder.expandButton = view.findViewById(R.id.row_expand_btn);
            holder.devName = view.findViewById(R.id.row_ant_name);
            holder.softNumber = view.findViewById(R.id.row_my_dev_soft);
            holder.details = view.findViewById(R.id.row_details);
            holder.details.setVisibility(View.GONE);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.devName.setText(getItem(i).getName());

        // A device with no software number shows the no_information text instead of an empty
        // field.
        if (getItem(i).getSoftNumber() != null)
            holder.softNumber.setText(getItem(i).getSoftNumber());
        else
            holder.softNumber.setText(mContext.getResources().getString(R.string.no_information));

        holder.custName.setText(getItem(i).getCustomName());


        // Listeners are set again on every bind, so a reused row acts on its new position i and
        // not the one it showed before.
        holder.editBtn.setOnClickListener(editView -> mTarget.openDevEditor(getItem(i)));



        // Shows or hides the details panel. Before each change the button gets the matching
        // animated background, which is then started; the cast needs both drawables to be
        // Animatable.
        holder.expandButton.setOnClickListener(expandView -> {
            if (holder.details.getVisibility() == View.GONE)
            {
                expandView.setBackgroundResource(R.drawable.avd_expand_down);
                ((Animatable)expandView.getBackground()).start();
                holder.details.setVisibility(View.VISIBLE);
            }
            else
            {
                expandView.setBackgroundResource(R.drawable.avd_expand_up);
                ((Animatable)expandView.getBackground()).start();
                holder.details.setVisibility(View.GONE);
            }

        });



        // The current device's button is checked and not clickable, so it cannot be selected
        // again. Every other row is unchecked and gets a selection listener.
        if (getItem(i).isCurrent(mCurrentDev))
        {
            holder.selection.setChecked(true);
            holder.selection.setClickable(false);
        }
        else
        {
            holder.selection.setChecked(false);
            holder.selection.setClickable(true);
            holder.selection.setOnClickListener(selectedView -> {

                RadioButton r = (RadioButton)selectedView;
                // Records the new current device and tells the fragment. The clicked button is
                // unchecked again at once, so the check mark appears only on a later bind, when
                // isCurrent matches this device.
                mCurrentDev = getItem(i);
                mTarget.onCurrentDeviceChanged(getItem(i));
                r.setChecked(false);
                r.setClickable(true);
            });
        }




        return view;
    }

    private class ViewHolder
    {
        private TextView custName,devName, softNumber;/** Name references */
        private Button editBtn, expandButton;/** Edit and expand buttons for this device */
        private RadioButton selection;/** Selection indicator */
        private ConstraintLayout details;
    }


}
