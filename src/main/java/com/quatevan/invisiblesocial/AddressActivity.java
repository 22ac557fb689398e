/*
 * Shows the signed-in user's Facebook friends or Twitter followers in one list and lets them pair
 * with, or invite, a chosen contact. Worker threads fetch contacts and photos and post results to
 * m_handler, which changes the lists and adapters on the main thread. A row's invite button stores
 * the contact in the mInvite* fields and asks the server for a matching user. If one matches, the
 * handler stores the pairing; otherwise it opens a Facebook feed dialog or sends a tweet.
 * Searching filters the Facebook JSON array by name into search_list.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.quatevan.utilities.cCommonUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.IDs;
import twitter4j.User;

public class AddressActivity extends Activity
{
    private final String TAG = "AddressActivity";

    private Context m_context = null;
    private IVTAPP m_app = null;
    private IVTDialog m_dialog = null;
    private Dialog m_dialog_pairing = null;
    private ListView m_contactlist;
    private AddressListAdapter m_adapter = null;
    private AddressListAdapter search_adapter = null;
    /**
     * Facebook friends in load order. Only handler message 2 with arg1 other than 1 adds rows, on
     * the main thread; session close, a new load and the tab switch clear or rebind it.
     */
    private ArrayList<AddressListRow> m_list = new ArrayList<AddressListRow>();
    /**
     * Twitter followers. Rows arrive through handler message 2 with arg1 set to 1.
     */
    private ArrayList<AddressListRow> tw_list = new ArrayList<AddressListRow>();
    /**
     * Search matches, filled on a worker thread and shown only once message 22 attaches
     * search_adapter.
     */
    private ArrayList<AddressListRow> search_list = new ArrayList<AddressListRow>();
    private ImageButton btnFacebook = null,btnTwitter = null,btnSearch = null;
    private EditText m_search = null;
    private Session session = null;
    /**
     * Either "FACEBOOK" or "TWITTER". It picks the list getView reads, the invite action in
     * message 4 and the socialtype sent to the server.
     */
    private String mCurrentSocialType = "FACEBOOK";
    private String mInviteSocialID = "";
    private String mInviteSocialName = "";
    private String mInviteSocialPhotoUrl = "";
    /**
     * Server user id of the matched contact. get_social_find sets it before sending message 3; an
     * empty value means no match.
     */
    private String mInvitePairingID = "";
    /**
     * While true, getView reads search_list instead of the tab's list, whatever list the adapter
     * was built on.
     */
    private boolean isSearching = false;
    private boolean isLoadingCompleted = true;
    /**
     * Raw "data" array from the last Facebook friends response. SearchList scans it, so search
     * works only after a Facebook load has set it.
     */
    private JSONArray fb_totalarray = null;
    private String mSearchString = "";
    private String mTwitterUserName = "";
    private UiLifecycleHelper uiHelper;

    /**
     * Row adapter for all three lists. getCount and getItem use the list it was built on, but
     * getView picks the row from the activity's lists by isSearching and mCurrentSocialType.
     */
    public class AddressListAdapter extends ArrayAdapter<AddressListRow>
    {
        private static final String TAG = "AddressListAdapter";
        private ArrayList<AddressListRow> mData;
        private int m_resid;
        private LayoutInflater m_inflater;
        private IVTAPP m_app = null;

        public AddressListAdapter( Context context, int textViewResourceId, ArrayList<AddressListRow> objects )
        {
            super(context, textViewResourceId, objects);
            m_resid = textViewResourceId;
            // Reads the outer activity's m_context, so an adapter can only be built after onCreate
            // has set it.
            m_app = (IVTAPP)(m_context.getApplicationContext());
            mData = objects;
            m_inflater = (LayoutInflater) ((Activity) context).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public AddressListRow getItem( int position ) {
            return mData.get( position );
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        /**
         * Shared by the invite, Facebook and Twitter buttons of every row. It reads the row's data
         * back from the views, not from the list position stored in the tag.
         */
        private OnClickListener buttonClickListener = new OnClickListener() {
            public void onClick(View v) {
                // Children are read by index from the row layout: 1 is the name, 5 the hidden
                // social id, 6 the view whose tag holds the photo URL, 7 the screen name.
                // Reordering address_list_row changes what these read.
                RelativeLayout vwParentRow = (RelativeLayout)v.getParent();

                TextView friendName	= (TextView)vwParentRow.getChildAt(1);
                TextView friendPhone	= (TextView)vwParentRow.getChildAt(5);
                TextView friendPhoto	= (TextView)vwParentRow.getChildAt(6);
                TextView friendScreenName	= (TextView)vwParentRow.getChildAt(7);

                // These fields hold the chosen contact for get_social_find, the pairing insert in
                // message 3 and tweet().
                mInviteSocialID = friendPhone.getText().toString().trim();
                mInviteSocialName = friendName.getText().toString().trim();
                mInviteSocialPhotoUrl = ((String) friendPhoto.getTag()).trim();
                mTwitterUserName = friendScreenName.getText().toString().trim();

                Log.v(TAG, "click social id="+mInviteSocialID);
                // Invite runs the server lookup; its result arrives as handler message 3 or 4.
                if(v.getId()==R.id.btn_invite)
                    get_social_find();

                if(v.getId() == R.id.btn_tw)
                {
                    try
                    {
                        // Tries the Twitter app's URI first. If no activity handles it,
                        // startActivity throws and the catch opens the profile by id in a browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id="+mInviteSocialID)));
                    }
                    catch(Exception e)
                    {
                        Log.v(TAG, "ERROR, go borwser");
                        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/account/redirect_by_id/"+mInviteSocialID)) );
                    }
                }

                // Same fallback for Facebook: the app's profile URI, then the web profile by id.
                if(v.getId() == R.id.btn_fb)
                {
                    try
                    {
                        String uri = "fb://profile/"+mInviteSocialID;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.v(TAG,"ERROR, go borwser");
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/" + mInviteSocialID)));
                    }

                }
            }
        };

        @Override
        public View getView( int position, View v, ViewGroup parent )
        {
            ViewHolder holder;
            // Inflates a new row only when no recycled view is given, and caches its child views
            // in a ViewHolder tag so later calls skip findViewById.
            if( v == null )
            {
                v = m_inflater.inflate( m_resid, null );
                holder = new ViewHolder();
                holder.address_title = (TextView)v.findViewById(R.id.pair_title);
                holder.address_phonenumber = (TextView)v.findViewById(R.id.txt_phonenumber);
                holder.address_name = (TextView)v.findViewById(R.id.txt_name);
                holder.address_invite = (Button)v.findViewById(R.id.btn_invite);
                holder.address_fb = (Button)v.findViewById(R.id.btn_fb);
                holder.address_tw = (Button)v.findViewById(R.id.btn_tw);
                holder.address_photo = (ImageView)v.findViewById(R.id.img_photo);
                holder.photo_url = (TextView)v.findViewById(R.id.txt_photourl);
                holder.twitter_username = (TextView)v.findViewById(R.id.txt_tw_username);
                v.setTag( holder );
            }
            else
                holder = (ViewHolder) v.getTag();

            // Listeners and tags are set on every call because recycled rows may come from another
            // position.
            holder.address_invite.setOnClickListener(buttonClickListener);
            holder.address_invite.setTag( position );
            // Non-focusable buttons keep the ListView row itself able to take focus and clicks.
            holder.address_invite.setFocusable(false);

            holder.address_fb.setOnClickListener(buttonClickListener);
            holder.address_fb.setTag( position );
            holder.address_fb.setFocusable(false);

            holder.address_tw.setOnClickListener(buttonClickListener);
            holder.address_tw.setTag( position );
            holder.address_tw.setFocusable(false);

            AddressListRow row = null;
            // Row source: search_list while searching; otherwise m_list on the Facebook tab or
            // tw_list on the Twitter tab, which also shows only that network's profile button.
            if(!isSearching)
            {
                if(mCurrentSocialType.equals("FACEBOOK"))
                {
                    if ( m_list != null )
                        row = m_list.get( position );
                    holder.address_tw.setVisibility(View.GONE);
                    holder.address_fb.setVisibility(View.VISIBLE);
                }
                else
                {
                    if ( tw_list != null )
                        row = tw_list.get( position );
                    holder.address_tw.setVisibility(View.VISIBLE);
                    holder.address_fb.setVisibility(View.GONE);
                }
            }
            else
            {
                if ( search_list != null )
                    row = search_list.get( position );
            }

            // A null row leaves the recycled view's old contents in place.
            if ( row != null )
            {
                holder.address_title.setVisibility(View.GONE);
                holder.address_name.setText(row.f_name);
                holder.twitter_username.setText(row.f_display_name);
                // The photo URL lives in a tag, not as text, and the click listener reads it back
                // from there.
                holder.photo_url.setTag(row.f_idphoto_url);
                holder.address_phonenumber.setText(row.f_socialid);
                holder.address_phonenumber.setVisibility(View.GONE);

                // Rows whose photo download failed or was skipped have no bitmap and show the
                // pairingtab drawable.
                if(row.f_bm!=null)
                {
                    try
                    {
                        holder.address_photo.setImageBitmap(row.f_bm);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    holder.address_photo.setImageResource(R.drawable.pairingtab);
                }
            }
            return v;
        }
    }

    /**
     * Caches a row's child views so getView looks them up only once per inflated row.
     */
    private class ViewHolder
    {
        TextView address_title;
        TextView address_name;
        TextView address_phonenumber;
        Button address_invite;
        Button address_fb;
        Button address_tw;
        ImageView address_photo;
        TextView photo_url;
        TextView twitter_username;
    }

    /**
     * Facebook session callback registered through UiLifecycleHelper. Every state change goes to
     * onSessionStateChange first; the rest only logs the state.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);

            if(state == SessionState.CLOSED)
                Log.e(TAG, "callback: CLOSED");

            if(state == SessionState.CLOSED_LOGIN_FAILED)
                Log.e(TAG, "callback: CLOSED_LOGIN_FAILED");

            if(state == SessionState.CREATED)
                Log.e(TAG, "callback: CREATED");

            if(state == SessionState.CREATED_TOKEN_LOADED)
                Log.e(TAG, "callback: CREATED_TOKEN_LOADED");

            if(state == SessionState.OPENED)
                Log.e(TAG, "callback: OPENED");

            if(state == SessionState.OPENED_TOKEN_UPDATED)
                Log.e(TAG, "callback: OPENED_TOKEN_UPDATED");

            if(state == SessionState.OPENING)
                Log.e(TAG, "callback: OPENING");
        }
    };

    /**
     * Opened: loads friends, which get_facebook_list skips if m_list already has rows. Closed:
     * clears both Facebook-side lists and detaches the adapter, warning only while the Facebook
     * tab is shown.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        if (state.isOpened())
        {
            Log.i(TAG,"Logged in...");
            // Set false before loading starts; message 21 sets it true again.
            isLoadingCompleted = false;
            get_facebook_list();
        }
        else if (state.isClosed())
        {
            Log.i(TAG,"Logged out...");
            m_list.clear();
            search_list.clear();
            if(m_adapter!=null)
                m_adapter.clear();
            if(search_adapter!=null)
                search_adapter.clear();

            // Detaching the adapter stops getView from indexing into the lists that were just
            // emptied.
            m_contactlist.setAdapter(null);
            if(mCurrentSocialType.equals("FACEBOOK"))
                m_dialog.alert("You need login Facebook in Setting Page");
        }
    }

    /**
     * Orders rows by f_order_key using String.compareTo, so the order is case-sensitive and
     * lexicographic.
     */
    private static final Comparator<AddressListRow> m_comparator = new Comparator<AddressListRow>()
    {
        @Override
        public int compare( AddressListRow o1, AddressListRow o2 )
        {
            return o1.f_order_key.compareTo(o2.f_order_key);
        }
    };

    /**
     * Main-thread end of every worker thread. 2 adds one row, 3 stores a found pairing, 4 sends an
     * invitation, 5 reports a Facebook error, 21 ends a load and 22 shows search results.
     */
    private Handler m_handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch( msg.what )
            {
                case 2:
                    isLoadingCompleted=false;
                    // a row into the list its worker loads: Twitter's (arg1 1) or Facebook's
                    if(msg.obj != null) (msg.arg1 == 1 ? tw_list : m_list).add((AddressListRow) msg.obj);
                    // The change is announced to m_adapter, the adapter of the tab that started
                    // the load.
                    m_adapter.notifyDataSetChanged();
                    break;

                // A server user matched the contact. A blocked user gets an alert; otherwise the
                // pairing is stored and, if stored, mirrored into the chat list and pairing
                // tables.
                case 3:
                    m_dialog.dismiss_loading_dialog();
                    m_adapter.notifyDataSetChanged();
                    if(m_app.get_t_block().is_exist_userid(mInvitePairingID))
                    {
                        m_dialog.alert(m_context.getResources().getString(R.string.btn_blocked_pairings));
                    }
                    else
                    {
                        // A result above zero counts as stored; zero or less is only logged and
                        // shows no dialog.
                        long nRet = m_app.get_t_paring().insert(mInvitePairingID,
                                mInviteSocialID,
                                mInviteSocialName,
                                mInviteSocialPhotoUrl);

                        // A failure in the chat-list sync or the second insert is logged. The
                        // status update and success dialog still follow because the pairing row is
                        // already stored.
                        if(nRet > 0)
                        {
                            try
                            {
                                m_app.get_t_chatlist().sync_with_paring();
                                m_app.get_t_paringable().insert(mInvitePairingID,
                                        mInviteSocialID,
                                        mInviteSocialName,
                                        mInviteSocialPhotoUrl);
                            }
                            catch (Exception e)
                            {
                                IVTAPP.LOGD(TAG, "sync_with_paring() : " + e.toString() );
                            }

                            // Marks pairing data as changed, then updates the matching contact's
                            // pairing status in the app.
                            m_app.isPairingFirstLoad = true;
                            m_app.change_contact_list_paring_status(mInvitePairingID);

                            pair_dialog(); // show 'paring completed successfully'
                        }
                        else
                        {
                            IVTAPP.LOGD(TAG, "Sync Pairing Fail : [" + nRet + "]" + mInvitePairingID);
                        }
                    }
                    break;

                // No matching server user, so the contact gets an invitation through the tab's own
                // network.
                case 4:
                    m_dialog.dismiss_loading_dialog();
                    m_adapter.notifyDataSetChanged();

                    if(mCurrentSocialType.equals("FACEBOOK"))
                    {
                        // Feed dialog parameters. "to" makes the post go to the chosen friend's
                        // feed, "from" is the signed-in user.
                        Bundle params = new Bundle();
                        params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
                        params.putString("to", mInviteSocialID );
                        Log.v(TAG,"invite social"+mInviteSocialID);
                        params.putString("from",m_app.get_facebook_userid());
                        params.putString("name", "Privacy in Social Networks");
                        params.putString("link", "http://cmd.messenger.example/images/fb_link_200x200.png");
                        params.putString("picture", "http://cmd.messenger.example/images/fb_link_200x200.png");
                        params.putString("caption", getResources().getString(R.string.app_name));
                        params.putString("description", "Talk to me on Invisible Social and watch our conversation disappear! Download now.");

                        // Built on the active session. The completion callback only logs, whether
                        // the post was sent or cancelled.
                        WebDialog feedDialog = (
                                new WebDialog.FeedDialogBuilder(m_context,
                                        Session.getActiveSession(),
                                        params))
                                .setOnCompleteListener(new WebDialog.OnCompleteListener(){
                                    @Override
                                    public void onComplete(Bundle values, FacebookException error) {
                                        Log.v(TAG,"Post Completed!");
                                    }
                                })
                                .build();
                        feedDialog.show();
                    }

                    if(mCurrentSocialType.equals("TWITTER"))
                    {
                        tweet();
                    }
                    break;

                // Sent when the friends request fails with no graph object.
                case 5:
                    m_adapter.notifyDataSetChanged();
                    m_dialog.alert("Can not access Facebook Web Services now.");
                    break;

                // Sent at the end of both the Facebook and Twitter loads, including when nothing
                // was loaded.
                case 21: // total finished
                    isLoadingCompleted=true;
                    Log.d(TAG, "Total finished");
                    m_adapter.notifyDataSetChanged();
                    break;

                case 22:
                    Log.d(TAG, "Search finished");
                    m_dialog.dismiss_loading_dialog();
                    // Search results get their own adapter. Clearing the search text rebinds the
                    // m_list adapter.
                    m_contactlist.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Wires the tab buttons, search box and list, then shows the Facebook tab. Loading starts
     * later, in onResume or the session callback.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.address );

        // Stored before the adapters and dialogs are built, because the adapter constructor and
        // worker threads read m_app and m_context.
        m_app = (IVTAPP)getApplication();
        m_context = this;

        // UiLifecycleHelper needs each lifecycle call forwarded to it; the onResume, onPause,
        // onDestroy and onSaveInstanceState overrides below do this.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // IVTDialog gets the handler, and worker threads call its spin and dismiss methods.
        m_dialog = new IVTDialog( this, m_handler );

        btnFacebook = (ImageButton)findViewById(R.id.enable_fb);
        btnFacebook.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                social_type_selection("FACEBOOK");
            }
        });

        btnTwitter = (ImageButton)findViewById(R.id.enable_tw);
        btnTwitter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                social_type_selection("TWITTER");
            }
        });

        // The search icon and the Enter key run the same search with the trimmed text.
        btnSearch = (ImageButton)findViewById(R.id.search_icon);
        btnSearch.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final String filterString = m_search.getText().toString().trim();
                mSearchString = filterString;
                SearchList();
            }
        });

        m_contactlist = (ListView)findViewById(R.id.lv_contactlist);
        m_contactlist.setFastScrollEnabled(true);
        // Only logs when the list reaches the top or bottom; nothing loads more rows.
        m_contactlist.setOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (firstVisibleItem == 0)
                    Log.e("log", "scroll to the top");

                if ((visibleItemCount + firstVisibleItem) == totalItemCount)
                    Log.e("log", "scroll to the bottom");
            }
        });

        m_search = (EditText)findViewById(R.id.edt_search);
        m_search.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( ( keyCode == KeyEvent.KEYCODE_ENTER ) && ( event.getAction() == KeyEvent.ACTION_DOWN ) )
                {
                    final String filterString = m_search.getText().toString().trim();
                    mSearchString = filterString;
                    SearchList();
                    return true;
                }
                return false;
            }
        } );
        // Only a blank box reacts to typing: it ends searching and rebinds m_list. Non-empty text
        // runs a search only on Enter or the search icon.
        m_search.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count)
            {
                String str = s.toString();
                if(str.trim().equals(""))
                {
                    mSearchString = "";
                    SearchList();
                    Log.v(TAG,"onTextChanged");
                }
            }
        });

        // Binds the Facebook tab to the empty m_list; friends load in onResume or the session
        // callback.
        social_type_selection(mCurrentSocialType);
        m_list.clear();
        tw_list.clear();
    }

    /**
     * Replays the current Facebook session state, since the callback may not fire again for a
     * session that is already open or closed. A session still opening only warns on the Facebook
     * tab.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        session = Session.getActiveSession();
        Log.i(TAG, "Session status =" + session.getState().toString());

        Log.i(TAG, "Session isClosed =" + String.valueOf(session.isClosed()));
        Log.i(TAG, "Session isOpened =" + String.valueOf(session.isOpened()));

        if(session.isOpened() || session.isClosed())
            onSessionStateChange(session, session.getState(), null);
        else
        {
            if(mCurrentSocialType.equals("FACEBOOK"))
                m_dialog.alert("You need login Facebook in Setting Page");
        }

        // Forwarded after the state replay. Only the Facebook tab logs the app activation event.
        uiHelper.onResume();
        if(mCurrentSocialType.equals("FACEBOOK"))
        {
            AppEventsLogger.activateApp(this);
        }
    }

    /**
     * Posts a public tweet that mentions the chosen follower by screen name, on a worker thread
     * because updateStatus makes a network call.
     */
    private void tweet()
    {
        HttpUtil.make_thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    final String content = "Join the Invisible Social with me. http://www.messenger.example";
                    // Example: screen name "sam" gives "@sam " followed by the invitation text.
                    final String tweetContent = "@"+mTwitterUserName+" "+content;
                    m_dialog.show_spin_dialog( m_context.getResources().getString(R.string.dialog_loading) );

                    Log.v(TAG, "Twtte content:"+tweetContent);
                    m_app.twitter.updateStatus(tweetContent);
                    m_dialog.dismiss();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads friends only if m_list is empty, so a repeated session-open event does not reload. The
     * adapter is bound first and rows appear one at a time through message 2.
     */
    private void get_facebook_list()
    {
        if( m_list.isEmpty() )
        {
            m_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, m_list );
            m_contactlist.setAdapter( m_adapter );

            HttpUtil.make_thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The spinner is shown from the worker thread and is later dismissed by
                        // the callback, the handler or the search path.
                        m_dialog.show_spin_dialog( m_context.getResources().getString(R.string.dialog_loading) );

                        m_list.clear();
                        List<Request> requests = new ArrayList<Request>();
                        final Bundle Params = new Bundle();
                        Params.putString("fields", "id,picture,name");

                        // Asks only for id, picture and name of the user's friends; this one
                        // request is the whole batch.
                        Request friend_request = new Request(session, "me/friends", Params, null, new Request.Callback()
                        {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onCompleted(Response response)
                            {
                                GraphObject go = response.getGraphObject();
                                FacebookRequestError error = response.getError();

                                // Only a missing graph object counts as failure. An error that
                                // still has a graph object falls through to parsing.
                                if (error != null && go == null)
                                {
                                    Log.d(TAG, "FB ERROR:"+error.getErrorMessage());
                                    m_dialog.dismiss_loading_dialog();
                                    m_handler.sendEmptyMessage(5);
                                }
                                else
                                {
                                    JSONObject jso = go.getInnerJSONObject();
                                    Log.v(TAG, "RETURN: " + jso.toString());
                                    try
                                    {
                                        fb_totalarray = jso.getJSONArray("data");
                                        // Fewer than 50 friends close the spinner at once; longer
                                        // lists close it after the 16th row (i == 15).
                                        if(fb_totalarray.length()<50)
                                        {
                                            m_dialog.dismiss_loading_dialog();
                                        }

                                        // Each friend's photo is downloaded one after another on
                                        // this thread before its row is posted, so rows appear
                                        // only as fast as the photos download.
                                        for(int i = 0; i<fb_totalarray.length(); i++)
                                        {
                                            JSONObject friend = (JSONObject) fb_totalarray.get(i);
                                            // A session closed during the loop empties m_list and
                                            // stops adding rows; message 21 is still sent.
                                            if(session.getState() == SessionState.CLOSED)
                                            {
                                                m_list.clear();
                                                break;
                                            }

                                            AddressListRow row = new AddressListRow();
                                            row.f_name = (String) friend.get("name");
                                            row.f_display_name = (String) friend.get("name");
                                            row.f_socialid = (String) friend.get("id");
                                            // a friend without a picture is still listed
                                            try
                                            {
                                                // Picture URL is read from picture.data.url. A
                                                // missing key or failed download is caught here, so
                                                // the row is still added without a bitmap.
                                                row.f_idphoto_url = (String) ((JSONObject) ((JSONObject) friend.get("picture")).get("data")).get("url");
                                                if(!"".equals(row.f_idphoto_url))
                                                {
                                                    URL aURL = new URL(row.f_idphoto_url);
                                                    URLConnection conn = aURL.openConnection();
                                                    conn.connect();
                                                    InputStream is = conn.getInputStream();
                                                    BufferedInputStream bis = new BufferedInputStream(is);
                                                    row.f_bm = BitmapFactory.decodeStream(bis);
                                                    bis.close();
                                                    is.close();
                                                }
                                            }
                                            catch( Exception e )
                                            {
                                                e.printStackTrace();
                                            }
                                            Log.v(TAG, "Facebook=" + row.f_display_name);

                                            // No arg1, so the handler adds the row to m_list.
                                            m_handler.sendMessage(m_handler.obtainMessage(2, row));

                                            if(i==15)
                                                m_dialog.dismiss_loading_dialog();
                                        }
                                        // Spinner dismissal is repeated here to cover the case
                                        // where neither the early nor the 16th-row dismissal ran.
                                        m_dialog.dismiss_loading_dialog();
                                        m_handler.sendEmptyMessage(21);

                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        requests.add(friend_request);
                        // Blocks this worker thread until the request and its callback have run.
                        Request.executeBatchAndWait(requests);


                    }
                    catch( Exception e )
                    {
                        IVTAPP.LOGD(TAG, "UPDATE SOCIAL E ERROR : " + e );
                    }
                }
            });
        }
    }

    /**
     * Loads followers only when tw_list is empty, paging with twitter4j cursors and fetching each
     * follower's profile and photo before posting its row.
     */
    private void get_twitter_list()
    {
        if( !tw_list.isEmpty() )
        {
            Log.i(TAG,"tw_list is not null");
        }
        else
        {
            m_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, tw_list );
            m_contactlist.setAdapter( m_adapter );

            HttpUtil.make_thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        m_dialog.show_spin_dialog( m_context.getResources().getString(R.string.dialog_loading) );
                        tw_list.clear();
                        // Cursor -1 asks for the first page. The loop stops when the next cursor
                        // returned is 0.
                        long cursor = -1;
                        IDs ids;
                        // Without authorization no page is fetched, but the spinner is dismissed
                        // and message 21 still ends the load.
                        if(m_app.twitter.getAuthorization().isEnabled())
                        {
                            do
                            {
                                ids = m_app.twitter.getFollowersIDs(cursor);
                                int loop=0;
                                for (long id : ids.getIDs())
                                {
                                    // One showUser call per follower id, so a page of ids means
                                    // that many lookups before the next page.
                                    User user = m_app.twitter.showUser(id);

                                    AddressListRow row = new AddressListRow();
                                    row.f_name = user.getName();
                                    row.f_display_name = user.getScreenName();
                                    row.f_socialid = String.valueOf(user.getId());
                                    row.f_idphoto_url = user.getProfileImageURL();

                                    Log.v(TAG, "Twitter=" + row.f_display_name + "(" + row.f_socialid + ")");

                                    // a friend without a picture is still listed
                                    try
                                    {
                                        if (!"".equals(row.f_idphoto_url))
                                        {
                                            URL aURL = new URL(row.f_idphoto_url);
                                            URLConnection conn = aURL.openConnection();
                                            conn.connect();
                                            InputStream is = conn.getInputStream();
                                            BufferedInputStream bis = new BufferedInputStream(is);
                                            row.f_bm = BitmapFactory.decodeStream(bis);
                                            bis.close();
                                            is.close();
                                        }
                                    }
                                    catch( Exception e )
                                    {
                                        e.printStackTrace();
                                    }

                                    // arg1 1 sends the row to tw_list in the handler.
                                    m_handler.sendMessage(m_handler.obtainMessage(2, 1, 0, row));

                                    loop++;
                                    // The counter restarts on every page, so the 16th follower of
                                    // each page (loop reaching 15) dismisses the spinner.
                                    if (loop == 15)
                                        m_dialog.dismiss_loading_dialog();
                                }
                            } while ((cursor = ids.getNextCursor()) != 0);
                        }
                        m_dialog.dismiss_loading_dialog();

                        m_handler.sendEmptyMessage(21);

                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            } );
        }

    }

    /**
     * Non-empty text: shows matching Facebook friends from fb_totalarray through search_list and
     * message 22. Empty text: leaves search mode and rebinds m_list.
     */
    private void SearchList()
    {
        Log.e(TAG,"SEARCHING");

        m_dialog.show_spin_dialog(m_context.getResources().getString(R.string.dialog_searching));
        // The list is detached while searching, so getView does not read search_list while the
        // worker clears and fills it.
        m_contactlist.setAdapter(null);

        if(!mSearchString.equals("") && mSearchString != null)
        {
            isSearching = true;
            search_list.clear();
            // Both the query and each name are lowercased with the default locale, so the match
            // ignores case. Example: "ann" matches "Joanne" because "joanne" contains "ann".
            mSearchString = mSearchString.toLowerCase(Locale.getDefault());

            HttpUtil.make_thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Always scans the Facebook array, on either tab. Photos are downloaded
                        // again for each match.
                        for(int i = 0; i<fb_totalarray.length(); i++)
                        {
                            JSONObject friend = (JSONObject) fb_totalarray.get(i);
                            String username = (String) friend.get("name");
                            username = username.toLowerCase(Locale.getDefault());
                            if(username.indexOf(mSearchString)>=0)
                            {
                                AddressListRow row = new AddressListRow();
                                row.f_name = (String) friend.get("name");
                                row.f_display_name = (String) friend.get("name");
                                row.f_socialid = (String) friend.get("id");
                                // a friend without a picture is still listed
                                try
                                {
                                    row.f_idphoto_url = (String) ((JSONObject) ((JSONObject) friend.get("picture")).get("data")).get("url");

                                    if(!"".equals(row.f_idphoto_url))
                                    {
                                        URL aURL = new URL(row.f_idphoto_url);
                                        URLConnection conn = aURL.openConnection();
                                        conn.connect();
                                        InputStream is = conn.getInputStream();
                                        BufferedInputStream bis = new BufferedInputStream(is);
                                        row.f_bm = BitmapFactory.decodeStream(bis);
                                        bis.close();
                                        is.close();
                                    }
                                }
                                catch( Exception e )
                                {
                                    e.printStackTrace();
                                }
                                search_list.add( row );
                            }
                        }
                        // search_list is built on the worker thread and shown only when message 22
                        // attaches this adapter on the main thread.
                        search_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, search_list );
                        m_handler.sendEmptyMessage(22);

                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // Leaving search always rebinds m_list, even on the Twitter tab.
            isSearching = false;
            m_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, m_list );
            m_contactlist.setAdapter( m_adapter );
            m_dialog.dismiss_loading_dialog();
        }
    }

    /**
     * Switches tabs: sets the active type and the icon pair, then shows the stored list or starts
     * a load. Twitter requires m_app.Twitter_LoginStatus.
     */
    private void social_type_selection(String SocialType)
    {
        mCurrentSocialType = SocialType;
        if(SocialType.equals("FACEBOOK"))
        {
            btnFacebook.setImageDrawable(getResources().getDrawable(R.drawable.ic_facebook));
            btnTwitter.setImageDrawable(getResources().getDrawable(R.drawable.ic_twitter_w));

            if(m_list != null)
            {
                // A new adapter over m_list. It does not load friends; get_facebook_list does that
                // when the session opens.
                m_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, m_list );
                m_contactlist.setAdapter( m_adapter );
                m_adapter.notifyDataSetChanged();
            }
            else
                m_contactlist.setAdapter(null);
        }
        else // TWITTER
        {
            btnFacebook.setImageDrawable(getResources().getDrawable(R.drawable.ic_facebook_w));
            btnTwitter.setImageDrawable(getResources().getDrawable(R.drawable.ic_twitter));

            if((!m_app.Twitter_LoginStatus)&&(mCurrentSocialType.equals("TWITTER")))
            {
                m_dialog.alert("You need login Twitter in Setting Page");
                m_contactlist.setAdapter(null);
            }
            else
            {
                // Cached followers are shown again without fetching. An empty tw_list starts a
                // full load.
                if(!tw_list.isEmpty())
                {
                    m_adapter = new AddressListAdapter( AddressActivity.this, R.layout.address_list_row, tw_list );
                    m_contactlist.setAdapter( m_adapter );
                    m_adapter.notifyDataSetChanged();
                }
                else
                    get_twitter_list();
            }
        }
    }

    /**
     * Asks before leaving. The positive button carries the "no" label and only closes the dialog;
     * the negative button carries "ok" and finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder alert = cCommonUtil.showAlertMessageBox(
                m_context,
                getResources().getString(R.string.msg_logout),
                getResources().getString(R.string.msg_logout_confirmation));

        alert.setPositiveButton (
                getResources().getString(R.string.dialog_no),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        return;
                    }
                }
        );

        alert.setNegativeButton(
                getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        AddressActivity.this.finish();
                    }
                }
        );

        alert.show();
    }

    /**
     * The remaining lifecycle overrides forward to UiLifecycleHelper so it can track the Facebook
     * session.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        uiHelper.onPause();
    }

    public void onDestroy()
    {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Shows the pairing-success dialog, first dismissing any earlier one so only one is open.
     */
    private void pair_dialog()
    {
        if( m_dialog_pairing != null )
            m_dialog_pairing.dismiss();

        m_dialog_pairing = new Dialog(m_context);
        // requestFeature must come before setContentView, or the window rejects it.
        m_dialog_pairing.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        m_dialog_pairing.setContentView(R.layout.dialog_pairing);
        // The transparent background lets the dialog_pairing layout supply its own shape.
        m_dialog_pairing.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button dialog_btn = (Button)m_dialog_pairing.findViewById(R.id.btn_pair_success);
        dialog_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_dialog_pairing.dismiss();
            }
        });
        m_dialog_pairing.show();
    }

    /**
     * Asks the server whether the chosen contact is a registered user, on a new thread because the
     * POST blocks, and answers with message 3 (match) or 4 (invite).
     */
    private void get_social_find()
    {
        m_dialog.show_spin_dialog( m_context.getResources().getString(R.string.dialog_loading) );

        final Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Reset first, so an earlier match cannot carry over into this lookup.
                    mInvitePairingID = "";
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("socialid", mInviteSocialID);
                    params.put("socialtype", mCurrentSocialType);

                    HttpClient client = new HttpClient(m_context);
                    // Sends the contact's social id and the current tab's type as form parameters.
                    String body = client.post("http://cmd.messenger.example/APP/user_social_find.php", params, false);
                    JSONObject json = new JSONObject(body);

                    if (json.getString("result").equals("OK"))
                    {
                        JSONArray oArray = json.getJSONArray("matched_list");
                        // Each entry overwrites mInvitePairingID, so with several matches the last
                        // entry's f_userid is used.
                        for (int i = 0; i < oArray.length(); i++)
                        {
                            JSONObject oj = oArray.getJSONObject(i);
                            mInvitePairingID = oj.getString("f_userid");
                        }

                        // An OK result with no usable f_userid is treated like no match and leads
                        // to an invitation.
                        if (!"".equals(mInvitePairingID))
                        {
                            m_handler.sendEmptyMessage(3);
                        }
                        else
                        {
                            m_handler.sendEmptyMessage(4);
                        }
                    }
                    else
                    {
                        m_handler.sendEmptyMessage(4);
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                    // On a network or JSON failure only the spinner is dismissed: the user sees
                    // neither a pairing nor an invitation.
                    m_dialog.dismiss_loading_dialog();
                }
            }
        };
        t.start();
    }
}
