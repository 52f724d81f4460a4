/*
 * Shows the settings screen: it loads five web page addresses from saved state or app settings,
 * inflates a layout of clickable table rows and three checkboxes, and acts as the listener for
 * both. Row clicks launch WebDisplayActivity with the matching address and a title, or an email
 * intent when the contact value is not a URL. Checkbox toggles are written straight into the
 * preferences obtained in onCreate. onCreate must run before onCreateView, which reads prefs and
 * mActivity, and onCreateView before onResume, which enables or greys the GPS checkbox according
 * to the device location state.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.location.GpsLocator;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.LinkIntents;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

public final class SettingsFragment extends Fragment implements View.OnClickListener,
      CompoundButton.OnCheckedChangeListener {

   /**
    * Host activity captured once in onCreate and reused by the later callbacks for resources, the
    * package manager and intents.
    */
   Activity mActivity;
   /**
    * Version text set in onCreateView; it feeds the version label and the header extra sent when
    * the version info row is opened.
    */
   String appVersion;

   CheckBox autoOpenLinksCheckBox;
   CheckBox soundsCheckBox;
   CheckBox mCbGpsSettings;
   TextView versionLabel;
   SharedPreferences prefs;
   TextView mTextViewGpsSettings;
   /**
    * The five addresses are filled in onCreate, where a setting that is absent yields
    * "about:blank", and onSaveInstanceState writes them out under the same keys that onCreate
    * reads back.
    */
   String faqUrl = null;
   String contactSupportUrl = null;
   String aboutUrl = null;
   String manualUrl = null;
   String legalUrl = null;
   TableRow faqRow;
   TableRow manualRow;
   TableRow contactSupportRow;
   TableRow aboutRow;
   TableRow legalRow;
   TableRow versionInfoRow;

   // #region EVENT_HANDLERS

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // The preferences and addresses below come from the activity, so this method must have run
      // before onCreateView or onClick uses them.
      super.onCreate(savedInstanceState);

      mActivity = this.getActivity();
      prefs = AppUtils.getPreferences(mActivity);
      // After recreation the saved bundle wins, so the addresses shown stay those from the first
      // creation instead of being read again from settings.
      if (savedInstanceState != null) {
         this.faqUrl = savedInstanceState.getString("FaqURL");
         this.contactSupportUrl = savedInstanceState.getString("ContactSupportURL");
         this.aboutUrl = savedInstanceState.getString("AboutClickerURL");
         this.manualUrl = savedInstanceState.getString("ManualURL");
         this.legalUrl = savedInstanceState.getString("LegalURL");
      }
      else {
         this.faqUrl = AppUtils.getSettingString(mActivity, "FaqURL", "about:blank");
         this.contactSupportUrl = AppUtils.getSettingString(mActivity, "ContactSupportURL",
                  "about:blank");
         this.aboutUrl = AppUtils.getSettingString(mActivity, "AboutClickerURL",
                  "about:blank");
         this.manualUrl = AppUtils.getSettingString(mActivity, "ManualURL",
                  "about:blank");
         this.legalUrl = AppUtils.getSettingString(mActivity, "LegalURL",
                  "about:blank");
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      mActivity.setTitle(mActivity.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_title_settings")));

      // Runs on every resume, so turning location on or off outside the app is reflected when the
      // user returns. When location is off, the checkbox is disabled and its label greyed, but its
      // stored checked state is kept.
      if (GpsLocator.isLocationEnabled(this.getActivity())) {
         mCbGpsSettings.setEnabled(true);
         mTextViewGpsSettings.setTextColor(this.getActivity().getResources()
               .getColor(AppUtils.getColorId(this.getActivity(), "zclicker_black")));
      }
      else {
         mCbGpsSettings.setEnabled(false);
         mTextViewGpsSettings.setTextColor(this.getActivity().getResources()
               .getColor(AppUtils.getColorId(this.getActivity(), "zclicker_gray")));
      }

   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
      final View rootView;
      final int fontcolor;

      rootView = inflater.inflate(AppUtils.getLayoutId(this.getActivity(), "zclicker_fragment_settings"), container,
            false);

      versionLabel = (TextView) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_versionLabel"));
      // The flag defaults to true, so without the preference the installed package's versionName
      // is used. Otherwise a fixed string resource supplies the version.
      if (prefs.getBoolean("pref_is_standalone", true)) {
         try {
            appVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
         }
         catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves an empty version, so the label shows only the prefix.
            appVersion = "";
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
         }
      }
      else {
         appVersion = mActivity.getResources().getString(
                  AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_app_ver"));
      }
      final String prefix = mActivity.getResources().getString(
               AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_app_ver_prefix"));
      // For a prefix resource such as "Ver. " and a versionName of "2.1", the label reads "Ver.
      // 2.1".
      versionLabel.setText(prefix + appVersion);

      faqRow = (TableRow) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_tableRowFaq"));
      manualRow = (TableRow) rootView
               .findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_tableRowManual"));
      contactSupportRow = (TableRow) rootView.findViewById(AppUtils.getViewId(this.getActivity(),
               "zclicker_tableRowContactSupport"));
      aboutRow = (TableRow) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_tableRowAbout"));
      legalRow = (TableRow) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_tableRowLegal"));
      versionInfoRow = (TableRow) rootView.findViewById(AppUtils.getViewId(this.getActivity(),
               "zclicker_tableRowVersionInfo"));
      mTextViewGpsSettings = (TextView) rootView.findViewById(AppUtils.getViewId(
            this.getActivity(),
            "zclicker_textViewGpsSettings"));
      
      // Every row routes to this fragment's onClick, which tells them apart by view id.
      faqRow.setOnClickListener(this);
      manualRow.setOnClickListener(this);
      contactSupportRow.setOnClickListener(this);
      aboutRow.setOnClickListener(this);
      legalRow.setOnClickListener(this);
      versionInfoRow.setOnClickListener(this);

      autoOpenLinksCheckBox = (CheckBox) rootView.findViewById(AppUtils.getViewId(this.getActivity(),
               "zclicker_checkBoxAutoOpenLinks"));
      soundsCheckBox = (CheckBox) rootView
               .findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_checkBoxSounds"));
      this.mCbGpsSettings = (CheckBox) rootView.findViewById(AppUtils.getViewId(
            this.getActivity(),
            "zclicker_checkBoxGpsSettings"));
      // Listeners are attached before the stored states are applied, so each setChecked below that
      // changes a box from its inflated state also runs onCheckedChanged and commits the value
      // just read back into the same key.
      autoOpenLinksCheckBox.setOnCheckedChangeListener(this);
      soundsCheckBox.setOnCheckedChangeListener(this);
      this.mCbGpsSettings.setOnCheckedChangeListener(this);

      // Links and sounds default to on when never stored, and GPS defaults to off.
      autoOpenLinksCheckBox.setChecked(prefs.getBoolean("pref_key_item_links", true));
      soundsCheckBox.setChecked(prefs.getBoolean("pref_key_item_sounds", true));
      this.mCbGpsSettings.setChecked(prefs.getBoolean("pref_key_gps", false));

      // The same custom color is applied to the version label and the two group headings; other
      // text keeps its layout color.
      fontcolor = AppUtils.getCustomFontColor(mActivity);
      TextView textview;
      textview = (TextView) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_versionLabel"));
      textview.setTextColor(fontcolor);

      textview = (TextView) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_textViewHelpGroup"));
      textview.setTextColor(fontcolor);

      textview = (TextView) rootView.findViewById(AppUtils.getViewId(this.getActivity(), "zclicker_textViewInfoGroup"));
      textview.setTextColor(fontcolor);

      return rootView;
   }

   @Override
   public void onSaveInstanceState(final Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Keys must match those read in onCreate; the write order does not matter.
      savedInstanceState.putString("FaqURL", this.faqUrl);
      savedInstanceState.putString("ContactSupportURL", this.contactSupportUrl);
      savedInstanceState.putString("AboutClickerURL", this.aboutUrl);
      savedInstanceState.putString("LegalURL", this.legalUrl);
      savedInstanceState.putString("ManualURL", this.manualUrl);
   }

   @Override
   public void onClick(final View v) {
      // Clicks from anything other than a TableRow, and rows whose id matches none of the names
      // below, do nothing.
      if (v instanceof TableRow) {
         final int viewId;

         viewId = v.getId();
         // Ids are resolved by resource name on each click and compared with the clicked view's
         // id.
         if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowFaq")) {
            final Intent intent;

            intent = new Intent(mActivity, WebDisplayActivity.class);
            // With the default, WebDisplayActivity receives "about:blank" as its data.
            intent.setData(Uri.parse(faqUrl));
            intent.putExtra("KEY_CUSTOM_TITLE",
                  this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_faq")));
            // The same fullscreen flag, false, is sent by every web page row.
            intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            startActivity(intent);
         }
         else if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowManual")) {
            final Intent intent;

            intent = new Intent(mActivity, WebDisplayActivity.class);
            intent.setData(Uri.parse(this.manualUrl));
            intent.putExtra("KEY_CUSTOM_TITLE",
                  this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_manual")));
            intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            startActivity(intent);
         }
         else if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowContactSupport")) {
            final Intent intent;

            // A URL (or the blank default) opens in the web view; anything else is treated as a mail address
            if (AppUtils.isValidUrl(this.contactSupportUrl) || this.contactSupportUrl.equals("about:blank")) {
               intent = new Intent(mActivity, WebDisplayActivity.class);
               intent.setData(Uri.parse(this.contactSupportUrl));
               intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            }
            else {
               // The link helper is constructed with the activity before its static email factory
               // builds the intent.
               new LinkIntents(mActivity);
               // The contact value becomes the sole recipient, with empty subject and body.
               intent = LinkIntents.createEmailIntent(new String[] { this.contactSupportUrl }, "", "");
            }

            // The title extra is added in both branches, including the email intent.
            intent.putExtra("KEY_CUSTOM_TITLE",
                  this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_contact_support")));
            // Only this branch guards the launch, because a mail intent may find no app able to
            // handle it; a toast reports the failure instead of an exception.
            try {
               startActivity(intent);
            }
            catch (final ActivityNotFoundException e) {
               AppUtils.showToast(mActivity,
                        this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_err_msg_cannot_open_link")));
            }
         }
         else if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowAbout")) {
            final Intent intent;

            intent = new Intent(mActivity, WebDisplayActivity.class);
            intent.setData(Uri.parse(this.aboutUrl));
            intent.putExtra("KEY_CUSTOM_TITLE",
                  this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_about_clicker")));
            intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            startActivity(intent);
         }
         else if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowLegal")) {
            final Intent intent;

            intent = new Intent(mActivity, WebDisplayActivity.class);
            intent.setData(Uri.parse(this.legalUrl));
            intent.putExtra("KEY_CUSTOM_TITLE",
                  this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_legal_title")));
            intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            startActivity(intent);
         }
         else if (viewId == AppUtils.getViewId(this.getActivity(), "zclicker_tableRowVersionInfo")) {
            final Intent intent;

            intent = new Intent(mActivity, WebDisplayActivity.class);
            // Unlike the other rows, the page comes from a bundled raw HTML resource rather than a
            // configured address.
            intent.setData(Uri.parse(AppUtils.getRawHtmlUrl(this.getActivity(), "zclicker_versioninfo")));
            intent.putExtra("KEY_CUSTOM_TITLE",
                     this.getString(AppUtils.getStringId(this.getActivity(), "zclicker_ids_lbl_version_info")));
            // Header, footer and scaled fonts are switched on and zoom off only for this page, and
            // the header is given the version computed in onCreateView.
            intent.putExtra("KEY_ENABLE_WEBDISPLAY_HEADER", true);
            intent.putExtra("KEY_WEBDISPLAY_HEADER_APP_VER", appVersion);
            intent.putExtra("KEY_ENABLE_WEBDISPLAY_ZOOM", false);
            intent.putExtra("KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", true);
            intent.putExtra("KEY_ENABLE_WEBDISPLAY_FOOTER", true);
            intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
            startActivity(intent);
         }
      }
   }

   @Override
   public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
      final int buttonViewId;
      final SharedPreferences.Editor editor;

      // The null check covers callbacks that arrive before prefs has been set.
      if (buttonView instanceof CheckBox && (prefs != null)) {

         buttonViewId = buttonView.getId();
         if (buttonViewId == AppUtils.getViewId(this.getActivity(), "zclicker_checkBoxAutoOpenLinks")) {
            editor = prefs.edit();
            editor.putBoolean("pref_key_item_links", isChecked);
            // commit writes synchronously and returns false if the write fails. On success the box
            // is set to the state it already has, and CompoundButton does not notify listeners
            // when the state is unchanged, so this does not call back into this method.
            if (editor.commit()) {
               autoOpenLinksCheckBox.setChecked(isChecked);
            }
         }
         else if (buttonViewId == AppUtils.getViewId(this.getActivity(), "zclicker_checkBoxSounds")) {
            editor = prefs.edit();
            editor.putBoolean("pref_key_item_sounds", isChecked);
            if (editor.commit()) {
               soundsCheckBox.setChecked(isChecked);
            }
         }
         else if (buttonViewId == AppUtils.getViewId(this.getActivity(), "zclicker_checkBoxGpsSettings")) {
            editor = prefs.edit();
            // The GPS choice is saved even while the box is disabled in onResume; only its
            // editability depends on location being enabled.
            editor.putBoolean("pref_key_gps", isChecked);
            if (editor.commit()) {
               this.mCbGpsSettings.setChecked(isChecked);
            }
         }
      }
   }

}
