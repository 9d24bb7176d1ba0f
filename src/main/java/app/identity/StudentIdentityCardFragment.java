/*
 * Displays the student identity card image and its QR code, which come from the shared document
 * repository, plus a local HTML page about the issuer. When the view is created it shows a
 * placeholder and loads both images from cache. onStart schedules a cache-then-update reload once
 * the stored last-update time is at least 12 hours old, and a pull to refresh forces a download.
 * Both callbacks write the same last-update key whenever a result did not come from cache, so
 * either image arriving fresh resets the 12 hour timer.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.session.DiagnosticLog;
import app.session.DocumentRepository;
import app.session.LoadMode;
import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.activities.IdentityCardsActivity;

public class StudentIdentityCardFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * Opened in onCreateView, so onStart and the load callbacks depend on that having run first.
   */
  private SharedPreferences preferences;
  private SwipeRefreshLayout refreshLayout;

  private void setupRefreshLayout(View view) {
    refreshLayout = view.findViewById(2131296843);
    refreshLayout.setOnRefreshListener(this);
  }

  private void showPlaceholder() {
    ((ImageView) getView().findViewById(2131296561)).setImageResource(2131230900);
  }

  private void loadIssuerInfo() {
    WebView issuerInfoWebView = getView().findViewById(2131297004);
    issuerInfoWebView.setEnabled(false);
    issuerInfoWebView.setBackgroundColor(Color.TRANSPARENT);
    issuerInfoWebView.loadUrl("file:///android_asset/identity_card_issuer.html");
  }

  private void loadIdentityCardImage(LoadMode loadMode) {
    DocumentRepository.getInstance().loadIdentityCard((res, err) -> {
      // The result can arrive after the fragment is gone; in that case only the spinner is stopped
      // and no view is touched.
      if (isDetached() || getContext() == null) {
        refreshLayout.setRefreshing(false);
        return;
      }

      if (err != null) {
        refreshLayout.setRefreshing(false);
        Toast.makeText(getContext(), getString(2131755051), Toast.LENGTH_LONG).show();
        DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'StudentIdentityCard'. Error: " + err);
        return;
      }
      // In cache-then-update mode a cached result leaves the spinner running. Any other mode, or a
      // downloaded result, stops it.
      if (loadMode == LoadMode.LoadFromCacheAndUpdateIfNeeded && res.isFromCache) {
        DiagnosticLog.infoWithDetail("IdentityCard", "Keep refreshing indicator alive, image download still pending.");
      } else {
        refreshLayout.setRefreshing(false);
      }
      // Only a downloaded image counts as an update; a cached one leaves the 12 hour check in
      // onStart due.
      if (!res.isFromCache) {
        preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
      }
      ((ImageView) getView().findViewById(2131296558)).setImageBitmap(res.bitmap);
    }, loadMode);
  }

  @Override
  public void onRefresh() {
    ((IdentityCardsActivity) getActivity()).fetchPermissions();
    loadCard(LoadMode.Download);
  }

  private void loadQrCode(LoadMode loadMode) {
    ImageView qrCodeImage = getView().findViewById(2131296562);
    ImageView zoomedQrCodeImage = getView().findViewById(2131296563);
    // Unlike the card image callback, this one never touches the refresh indicator, so the
    // spinner's state follows the card image alone.
    DocumentRepository.getInstance().loadQrCode((result, err) -> {
      if (isDetached() || getContext() == null) {
        return;
      }
      if (err != null) {
        Toast.makeText(getContext(), getString(2131755051), Toast.LENGTH_LONG).show();
        DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'QRCode'. Error: " + err);
        return;
      }
      if (!result.isFromCache) {
        preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
      }
      zoomedQrCodeImage.setImageBitmap(result.bitmap);
      qrCodeImage.setImageBitmap(result.bitmap);
    }, loadMode);
    // Tapping the small QR code shows the zoomed overlay and tapping the overlay hides it again;
    // both views get the same bitmap.
    LinearLayout zoomedViewContainer = getView().findViewById(2131296551);
    qrCodeImage.setOnClickListener(v -> zoomedViewContainer.setVisibility(View.VISIBLE));
    zoomedViewContainer.setOnClickListener(v -> zoomedViewContainer.setVisibility(View.GONE));
  }

  /**
   * Starts both loads with the same mode; each one handles its own result and errors.
   */
  private void loadCard(LoadMode mode) {
    loadIdentityCardImage(mode);
    loadQrCode(mode);
  }

  @Override
  public void onStart() {
    super.onStart();
    // reload when the last update is at least 12 hours old
    if (System.currentTimeMillis() - preferences.getLong("IdentityCard_Last_Update", 0) >= 43200000L) {
      // The reload runs 500 ms after the start rather than inside it, and only while the view
      // still exists.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          if (getView() != null) {
            loadCard(LoadMode.LoadFromCacheAndUpdateIfNeeded);
          }
        }
      }, 500);
    }
  }

  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    setupRefreshLayout(view);
    loadIssuerInfo();
    showPlaceholder();
    // Runs after setupRefreshLayout, since the load callbacks use refreshLayout.
    loadCard(LoadMode.LoadFromCache);
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    preferences = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    return inflater.inflate(2131492956, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the shared repository instance every time this view is torn down.
    DocumentRepository.getInstance().clear();
  }
}
