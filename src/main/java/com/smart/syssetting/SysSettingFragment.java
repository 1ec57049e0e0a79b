/*
 * Settings screen with three collapsible sections and a self-closing countdown. onCreateView
 * inflates the layout, maps each section header to its ExpandableLayout, and wires four save
 * buttons. These validate the front server and load server address and port, the back-end host URL
 * and the front-end URL before writing them through PreferenceUtils. Each onStart maps rows to
 * system settings intents, refills the address fields from preferences and starts a countdown that
 * navigates up to the parent activity when it ends. A touch on the page or a field restarts it at
 * 30 seconds, and onStop cancels it.
 */
package com.smart.syssetting;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.ServerParams;
import com.smart.utils.PreferenceUtils;
import com.smart.webplatform.R;

import java.util.regex.Pattern;

import net.cachapa.expandablelayout.ExpandableLayout;

public class SysSettingFragment extends Fragment implements View.OnTouchListener {

    private static final String TAG = "SysSettingFragment";

    /**
     * View id to system settings Intent, filled by initActions on every onStart;
     * SparseArray.append replaces an entry whose key is already present, so repeated starts add no
     * duplicates.
     */
    private SparseArray<Intent> intentMaps=new SparseArray<>();
    /**
     * Header TextView id to the id of the ExpandableLayout it toggles, read by
     * expandClickListener.
     */
    private SparseIntArray  expandLayoutIds = new SparseIntArray();
    private ExpandableLayout el_net, el_conn, el_device;
    private TextView tv_net, tv_conn, tv_device;

    /**
     * Updated by the countdown on each tick.
     */
    private TextView tv_countDown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.layout_sys_setting, container, false);

        el_net = root.findViewById(R.id.expandable_layout_0);
        el_conn = root.findViewById(R.id.expandable_layout_1);
        el_device = root.findViewById(R.id.expandable_layout_2);

        tv_net = root.findViewById(R.id.tv_net);
        tv_net.setOnClickListener(expandClickListener);
        tv_conn = root.findViewById(R.id.tv_conn_setting);
        tv_device = root.findViewById(R.id.tv_device_manage);

        tv_conn.setOnClickListener(expandClickListener);
        tv_device.setOnClickListener(expandClickListener);



         tv_countDown = root.findViewById(R.id.tv_count_down);

        TextView tvAppVer=  root.findViewById(R.id.tv_app_ver);

        tvAppVer.setText("19081315");

        Button saveServerButton=root.findViewById(R.id.btn_save_server_params);


        Button saveLoadButton=root.findViewById(R.id.btn_save_load_params);

        saveServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are looked up again at click time, so whatever was typed since onStart is
                // read.
                EditText etParamsPort=getView().findViewById(R.id.et_port);
                EditText etParamsIp=getView().findViewById(R.id.et_ip);

                String ip=etParamsIp.getText().toString();
                int port=portOf(etParamsPort);
                if(!Patterns.IP_ADDRESS.matcher(ip).matches()){
                    Toast.makeText(getActivity(), "ip not match regex", Toast.LENGTH_LONG).show();;
                    return;
                }

                // Ports from 1024 to 65535 are accepted; 80 is refused, and so is the 0 that
                // portOf returns for empty or non-numeric text.
                if(port>65535||port<1024){
                    Toast.makeText(getActivity(), "port not match regex", Toast.LENGTH_LONG).show();;
                    return;
                }
                // Nothing is written until both checks pass; the address is stored as a string and
                // the port as an int, under the same key names ServerSettingActivity reads.
                PreferenceUtils.putString(getActivity(),ServerParams.FRONT_SERVER_IP.name(),ip);
                PreferenceUtils.putInt(getActivity(),ServerParams.FRONT_SERVER_PORT.name(),port);

                Toast.makeText(getActivity(), getString(R.string.params_has_set), Toast.LENGTH_LONG).show();
            }
        });


        // Same checks as the front server button, but for the load-server fields and keys.
        saveLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etParamsPort=getView().findViewById(R.id.et_load_port);
                EditText etParamsIp=getView().findViewById(R.id.et_load_ip);

                String ip=etParamsIp.getText().toString();
                int port=portOf(etParamsPort);
                if(!Patterns.IP_ADDRESS.matcher(ip).matches()){
                    Toast.makeText(getActivity(), "ip not match regex", Toast.LENGTH_LONG).show();;
                    return;
                }

                if(port>65535||port<1024){
                    Toast.makeText(getActivity(), "port not match regex", Toast.LENGTH_LONG).show();;
                    return;
                }
                PreferenceUtils.putString(getActivity(),ServerParams.LOAD_SERVER_IP.name(),ip);
                PreferenceUtils.putInt(getActivity(),ServerParams.LOAD_SERVER_PORT.name(),port);

                Toast.makeText(getActivity(), getString(R.string.params_has_set), Toast.LENGTH_LONG).show();

            }
        });
        //  server host url config
        String serverHostUrl=PreferenceUtils.getString(getActivity(),ServerParams.SERVER_HOST_URL.name(),"http://192.168.70.99");
        // Filled here and again in onStart, which rereads the stored value.
        EditText etBackEndServer = root.findViewById(R.id.et_back_end_server);
        etBackEndServer.setText(serverHostUrl);

        Button btnSaveBackendServerParams=root.findViewById(R.id.btn_save_backend_params);

        btnSaveBackendServerParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText etBackEndServer = getView().findViewById(R.id.et_back_end_server);

                String url=etBackEndServer.getText().toString();

                String URL_REGEX = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
                Pattern URL_PATTERN = Pattern.compile(URL_REGEX);
                if(!URL_PATTERN.matcher(url).matches()){
                    Toast.makeText(getActivity(), "url not match regex", Toast.LENGTH_LONG).show();;
                    return;

                }


                PreferenceUtils.putString(getActivity(),ServerParams.SERVER_HOST_URL.name(),url);

                Toast.makeText(getActivity(), getString(R.string.params_has_set), Toast.LENGTH_LONG).show();
            }
        });


        //  front end url config
        String frontEndUrl=PreferenceUtils.getString(getActivity(),ServerParams.FRONT_END_BASE_URL.name(),"http://192.168.70.99");
        // Unlike the other fields, this one is filled only here and not refreshed in onStart.
        EditText et_front_end_url = root.findViewById(R.id.et_front_end_url);
        et_front_end_url.setText(frontEndUrl);

        Button btnSaveFrontEndParams=root.findViewById(R.id.btn_save_front_end_params);

        btnSaveFrontEndParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText etFrontEndUrl = getView().findViewById(R.id.et_front_end_url);

                String url=etFrontEndUrl.getText().toString();

                String URL_REGEX = "(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]";
                Pattern URL_PATTERN = Pattern.compile(URL_REGEX);
                if(!URL_PATTERN.matcher(url).matches()){
                    Toast.makeText(getActivity(), "url not match regex", Toast.LENGTH_LONG).show();;
                    return;
                }


                PreferenceUtils.putString(getActivity(),ServerParams.FRONT_END_BASE_URL.name(),url);

                Toast.makeText(getActivity(), getString(R.string.params_has_set), Toast.LENGTH_LONG).show();
            }
        });



        // Clicks can arrive only after this returns, so the map is complete before expandClickListener runs.
        initExpandIds();
        return root;
    }
    /**
     * SparseIntArray.append replaces an existing key, so each new view from onCreateView remaps
     * the same three headers without growth.
     */
    private void initExpandIds() {
        expandLayoutIds.append(R.id.tv_net,R.id.expandable_layout_0);
        expandLayoutIds.append(R.id.tv_conn_setting,R.id.expandable_layout_1);
        expandLayoutIds.append(R.id.tv_device_manage,R.id.expandable_layout_2);
    }

    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 0 is the default for an unmapped id, so clicks from views outside the map do
            // nothing.
            int layoutId = expandLayoutIds.get(v.getId(), 0);
            if(layoutId==0){
                return;
            }
            // The section is looked up in the current view tree on each click.
            ExpandableLayout expandableLayout = getView().findViewById(layoutId);
            if (expandableLayout==null){
                return;
            }
            // Each click flips the section between expanded and collapsed.
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            } else {
                expandableLayout.expand();
            }
        }
    };



    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Request code 1 is used for every row. Starting an action the device has no
                // activity for throws ActivityNotFoundException, which the catch logs instead of
                // crashing the screen.
                Intent intent = intentMaps.get(v.getId());
                SysSettingFragment.this.startActivityForResult(intent,1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ClosePageCountDownTimer closePageCountDownTimer;
    @Override
    public void onStart() {
        super.onStart();
        // initActions must run first so the loop below sees every row id.
        initActions();
        for (int i = 0; i < intentMaps.size(); i++) {
            // Ids whose view is missing from this layout are only logged and get no click handler.
            View viewById = getView().findViewById(intentMaps.keyAt(i));
            if(viewById!=null){
                viewById.setOnClickListener(settingClickListener);
            }else{
                Log.w(TAG, "onResume: view is empty" );
            }
        }

        // Fallbacks used when nothing has been saved: front server port 10001, load server port
        // 12345.
        String ip= PreferenceUtils.getString(getActivity(),ServerParams.FRONT_SERVER_IP.name(),"192.168.7.105");
        int port= PreferenceUtils.getInt(getActivity(),ServerParams.FRONT_SERVER_PORT.name(),10001);

        EditText etParamsPort=getView().findViewById(R.id.et_port);
        etParamsPort.setText(String.valueOf(port));
        EditText etParamsIp=getView().findViewById(R.id.et_ip);
        etParamsIp.setText(ip);


        String loadIp= PreferenceUtils.getString(getActivity(),ServerParams.LOAD_SERVER_IP.name(),"192.168.7.105");
        int loadPort= PreferenceUtils.getInt(getActivity(),ServerParams.LOAD_SERVER_PORT.name(),12345);


        EditText etLoadParamsPort=getView().findViewById(R.id.et_load_port);
        etLoadParamsPort.setText(String.valueOf(loadPort));
        EditText etLoadParamsIp=getView().findViewById(R.id.et_load_ip);
        etLoadParamsIp.setText(loadIp);


        String serverHostUrl=PreferenceUtils.getString(getActivity(),ServerParams.SERVER_HOST_URL.name(),"http://192.168.70.99");
        EditText etBackEndServer = getView().findViewById(R.id.et_back_end_server);
        etBackEndServer.setText(serverHostUrl);

        // onTouch returns false, so these fields still take focus and text input while the
        // countdown restarts.
        etParamsPort.setOnTouchListener(this);
        etParamsIp.setOnTouchListener(this);

        etLoadParamsIp.setOnTouchListener(this);
        etLoadParamsPort.setOnTouchListener(this);

        etBackEndServer.setOnTouchListener(this);
        getView().findViewById(R.id.et_front_end_url).setOnTouchListener(this);

        // The first countdown is 10 seconds with 1-second ticks. Any later touch restarts it at 30
        // seconds. onStop cancels it, and each start begins a new one.
        closePageCountDownTimer = new ClosePageCountDownTimer(10 * 1000, 1 * 1000);
        closePageCountDownTimer.start();

        if(getView()!=null){
            // This handler consumes ACTION_DOWN by returning true, so touches that no child view
            // takes still reset the timer; other actions fall through.
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN ){
                        if (closePageCountDownTimer != null) {
                            // Cancelling the old timer before replacing it stops its onFinish from
                            // closing the page.
                            closePageCountDownTimer.cancel();
                            closePageCountDownTimer = new ClosePageCountDownTimer(30 * 1000, 1 * 1000);
                            closePageCountDownTimer.start();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

    }
    /**
     * Below Android 6.0 it opens the ethernet settings action by name; from 6.0 on it opens
     * wireless settings with an extra naming the ethernet settings fragment to show.
     */
    private void initActions() {

        Intent ethernetIntent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            ethernetIntent = new Intent("android.settings.ETHERNET_SETTINGS");
        }else{
            ethernetIntent=new Intent();
            ethernetIntent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
            ethernetIntent.putExtra(":android:show_fragment","com.android.settings.EthernetSettings");
        }
        intentMaps.append(R.id.tv_ethernet,ethernetIntent);
        intentMaps.append(R.id.tv_sound,new Intent(Settings.ACTION_SOUND_SETTINGS));
        intentMaps.append(R.id.tv_display, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
        intentMaps.append(R.id.tv_storage, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        intentMaps.append(R.id.tv_wlan, new Intent(Settings.ACTION_WIFI_SETTINGS));

        intentMaps.append(R.id.tv_bluetooth,new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        intentMaps.append(R.id.tv_nfc,new Intent(Settings.ACTION_NFC_SETTINGS));



    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a new press restarts the countdown; moves and releases leave it running.
        if(event.getAction()==MotionEvent.ACTION_DOWN ){
            if (closePageCountDownTimer != null) {
                closePageCountDownTimer.cancel();
                closePageCountDownTimer = new ClosePageCountDownTimer(30 * 1000, 1 * 1000);
                closePageCountDownTimer.start();
            }
        }
        return false;
    }

    /**
     * Shows the seconds left on each tick and navigates up when time runs out, touching the UI
     * only while the fragment has an activity.
     */
    class ClosePageCountDownTimer extends CountDownTimer {
        public ClosePageCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // getActivity is null once the fragment is detached, and getString would then fail.
            if (getActivity() == null) {
                return;
            }
            // Integer division floors the remaining time, so 29,400 ms shows as 29.
            String format = String.format(getString(R.string.close_setting_after_second), String.valueOf(millisUntilFinished / 1000));
            tv_countDown.setText(format);
        }

        @Override
        public void onFinish() {


            if (getActivity() == null) {
                return;
            }
            // navigateUpFromSameTask finishes this screen and goes to the parent activity declared
            // for the host; it throws IllegalArgumentException if no parent is declared.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /** An empty or non-numeric port counts as 0, which the save buttons' range check refuses. */
    private static int portOf(EditText portField) {
        try {
            return Integer.parseInt(portField.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onStop() {
        // Cancelling here stops a countdown from navigating after the page has left the screen;
        // onStart starts a fresh one.
        if (closePageCountDownTimer != null) {
            closePageCountDownTimer.cancel();
        }
        super.onStop();
    }
}
