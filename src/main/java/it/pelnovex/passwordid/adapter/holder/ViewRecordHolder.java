package it.pelnovex.passwordid.adapter.holder;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import it.pelnovex.passwordid.activity.CustomTabsNavigationCallback;
import it.pelnovex.passwordid.activity.ViewRecordActivity;
import it.pelnovex.passwords.R;

import org.chromium.customtabsclient.KeepAliveService;

/**
 * Gestisce un record
 */
public final class ViewRecordHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ViewRecordActivity activity;

    public final TextView nameView;
    public final TextView valueView;
    public final ImageButton loginButton;
    public final ImageButton maskButton;

    /**
     * Starts false; each mask-button tap flips it and the value view's input type follows.
     */
    public boolean masked;

    private ViewRecordHolder(final View itemView, final TextView nameView, final TextView valueView,
                             final ImageButton loginButton, final ImageButton maskButton,
                             final ViewRecordActivity activity) {
        super(itemView);

        this.nameView = nameView;
        this.valueView = valueView;
        this.loginButton = loginButton;
        this.maskButton = maskButton;
        this.activity = activity;

        this.loginButton.setOnClickListener(this);
        this.maskButton.setOnClickListener(this);
    }

    /**
     * Looks up the row's views and sets its fonts before building the holder; the constructor then
     * wires both buttons to onClick.
     */
    public static ViewRecordHolder create(final View itemView, final ViewRecordActivity activity) {
        final TextView nameView = (TextView) itemView.findViewById(R.id.itemNameTextView);
        final TextView valueView = (TextView) itemView.findViewById(R.id.itemValueTextView);
        final ImageButton loginButton = (ImageButton) itemView.findViewById(R.id.buttonlogin);
        final ImageButton maskButton = (ImageButton) itemView.findViewById(R.id.buttonmask);
        final Typeface regularFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "OpenSans-Regular.ttf");
        final Typeface lightFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "OpenSans-Light.ttf");
        nameView.setTypeface(regularFont);
        valueView.setTypeface(lightFont);

        return new ViewRecordHolder(itemView, nameView, valueView, loginButton, maskButton, activity);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.buttonlogin:
                String url = valueView.getText().toString();

                if (!url.regionMatches(true, 0, "http", 0, 4)) {
                    url = "http://" + url;
                }

                //INIZIO parte custom tabs
                if (activity.warmedUp) {
                    // With no client the session is cleared, so the builder gets null; otherwise
                    // one session is created on the first tap and reused through the activity
                    // fields.
                    if (activity.customTabsClient == null) {
                        activity.customTabsSession = null;
                    } else if (activity.customTabsSession == null) {
                        activity.customTabsSession = activity.customTabsClient.newSession(new CustomTabsNavigationCallback(activity));
                    }

                    CustomTabsSession session = activity.customTabsSession;

                    //Builder costruzione contesto custom tabs
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(session);

                    // From API 23 the theme-aware getColor overload is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.color_blue_scuro, activity.getTheme()))
                                .setShowTitle(true);
                    else
                        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.color_blue_scuro))
                                .setShowTitle(true);

                    // The first menu item reopens this activity's class with the user name in the
                    // "utente" extra.
                    Intent menuIntent = new Intent();
                    menuIntent.setClass(activity.getApplicationContext(), activity.getClass());
                    // A null user name is replaced by the string "null", and the activity field
                    // keeps that value afterwards.
                    if (activity.userName == null) activity.userName = "null";
                    menuIntent.putExtra("utente", activity.userName);

                    Bundle menuBundle = ActivityOptions.makeCustomAnimation(activity,
                            android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right).toBundle();

                    // PendingIntent matching ignores extras, so with FLAG_UPDATE_CURRENT a shared
                    // request code would let one intent replace another's extras. Each of the three
                    // gets its own: the current millisecond masked to 28 bits, times three, plus 0, 1 or 2.
                    int requestCode = (int) (System.currentTimeMillis() & 0xfffffff) * 3;
                    // The masked value is at most 268435455, so times three plus 2 is at most
                    // 805306367, which stays below Integer.MAX_VALUE and never overflows.
                    PendingIntent pIntent = PendingIntent.getActivity(activity.getApplicationContext(),
                            requestCode, menuIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT, menuBundle);
                    intentBuilder.addMenuItem(activity.getString(R.string.CutUser), pIntent);

                    menuIntent = new Intent();
                    menuIntent.setClass(activity.getApplicationContext(), activity.getClass());
                    if (activity.password == null) activity.password = "null";
                    // The second menu item reopens the same class with the password extra and
                    // request code + 1.
                    menuIntent.putExtra("password", activity.password);

                    menuBundle = ActivityOptions.makeCustomAnimation(activity,
                            android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right).toBundle();

                    pIntent = PendingIntent.getActivity(activity.getApplicationContext(),
                            requestCode + 1, menuIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT, menuBundle);
                    intentBuilder.addMenuItem(activity.getString(R.string.CutPassword), pIntent);

                    Context context = activity.getApplicationContext();
                    // The action button explicitly targets ViewRecordActivity with the password
                    // extra and request code + 2, without an animation bundle.
                    Intent actionIntent = new Intent(context, ViewRecordActivity.class);

                    if (activity.password == null) activity.password = "null";
                    actionIntent.putExtra("password", activity.password);

                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            activity.getApplicationContext(),
                            requestCode + 2,
                            actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The action button uses the launcher bitmap as its icon and the app name as
                    // its label.
                    intentBuilder.setActionButton(BitmapFactory.decodeResource(activity.getResources(),
                                    R.mipmap.ic_launcher), activity.getString(R.string.app_name),
                            pendingIntent);

//Animazioni
                    intentBuilder.setStartAnimations(activity,
                            R.anim.slide_in_right, R.anim.slide_out_left);
                    // Exit animations play when the user leaves the tab.
                    intentBuilder.setExitAnimations(activity,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                    intentBuilder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_arrow_back));
//Fine Animazioni

                    CustomTabsIntent customTabsIntent = intentBuilder.build();

                    Intent customTabsIntentProceed = customTabsIntent.intent;
                    // The KEEP_ALIVE extra asks the browser to bind to this package's
                    // KeepAliveService, keeping the app process alive while the tab is open.
                    customTabsIntentProceed.putExtra("android.support.customtabs.extra.KEEP_ALIVE",
                            new Intent().setClassName(activity.getPackageName(),
                                    KeepAliveService.class.getCanonicalName()));
                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                    //FINE parte custom tabs
                } else {
                    // When the activity is not warmed up, the URL goes to whatever app handles
                    // ACTION_VIEW, started through the activity's context field.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
                            .parse(url));


                    activity.context.startActivity(intent);
                }
                break;
            case R.id.buttonmask:
                // Each tap flips the state, so two taps restore the original view.
                masked = !masked;
                // Masking works by changing the input type: the password variation hides the text
                // and TYPE_CLASS_TEXT alone shows it.
                if(masked) valueView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else valueView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }
}
