/*
 * Shows a public transport ticket image, a picture that slides back and forth across its row, a
 * pull to refresh that forces a download, and a button leading to the student card. That button is
 * shown only while a stored permission flag is true, and a shared-preferences listener keeps it in
 * step with the flag while the view lives. onDestroyView stops the animation and unregisters that
 * listener. Loading follows the same cache, 12 hour and refresh rules as the student card, but
 * with its own last-update key.
 */
package app.identity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.session.CardHost;
import app.session.DiagnosticLog;
import app.session.DocumentRepository;
import app.session.LoadMode;
import app.session.PingPongInterpolator;
import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.activities.IdentityCardsActivity;

public class TransportTicketFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * Receives the button's request to show the first card. It is set by the constructor or, if
   * still null, from the attached context.
   */
  private CardHost actionHandler;
  private SharedPreferences preferences;
  private SwipeRefreshLayout refreshLayout;
  private ObjectAnimator slideAnimator;

  private Button studentIdButton;
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

  /**
   * Used by the framework when it rebuilds the fragment; the host is then the activity it attaches
   * to.
   */
  public TransportTicketFragment() {
  }

  /**
   * A host passed here does not survive recreation: the framework rebuilds the fragment with the
   * empty constructor, and onAttach then falls back to the activity.
   */
  public TransportTicketFragment(CardHost pageIdentityCards) {
    actionHandler = pageIdentityCards;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (actionHandler == null) {
      // Throws ClassCastException if the activity does not implement CardHost.
      actionHandler = (CardHost) context;
    }
  }

  private void setupStudentIdButton() {
    getView().findViewById(2131296390).setOnClickListener(view -> actionHandler.showFirstCard());
  }

  private void setupRefreshLayout(View view) {
    refreshLayout = view.findViewById(2131296845);
    refreshLayout.setOnRefreshListener(this);
  }

  // slides the image back and forth across its parent's width
  private void startSlideAnimation() {
    ImageView sliderImage = getView().findViewById(2131296560);
    sliderImage.setX(0);

    LinearLayout container = (LinearLayout) sliderImage.getParent();
    // The widths are read after the first layout pass, because before that they are still zero;
    // the listener removes itself so it runs only once.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int outWidth = container.getWidth();
        int width = sliderImage.getWidth();
        // Example: a 1000 px row and a 200 px image give an end translation of 800, so the image's
        // right edge meets the row's right edge.
        slideAnimator = ObjectAnimator.ofFloat(sliderImage, "translationX", outWidth - width);
        PingPongInterpolator pingPongInterpolator = new PingPongInterpolator();
        slideAnimator.setInterpolator(pingPongInterpolator);
        slideAnimator.addListener(new Animator.AnimatorListener() {
          public void onAnimationCancel(Animator animator) {
          }

          // On each end the interpolator is flipped and the same animator restarted, so the motion
          // never stops and alternates direction. onDestroyView removes this listener before
          // cancelling, because cancel also reports an end and would otherwise restart the
          // animation.
          public void onAnimationEnd(Animator animator) {
            pingPongInterpolator.toggleReverse();
            slideAnimator.start();
          }

          public void onAnimationRepeat(Animator animator) {
          }

          public void onAnimationStart(Animator animator) {
          }
        });
        slideAnimator.setDuration(3000);
        slideAnimator.start();
      }
    });
  }

  private void setupPreferences(View view) {
    studentIdButton = view.findViewById(2131296390);

    // An unset flag counts as false, so the button starts hidden.
    if (!preferences.getBoolean("Permission_ViewStudentId", false)) {
      studentIdButton.setVisibility(View.GONE);
    }
    preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other keys in the same preferences file are ignored.
        if (key.equals("Permission_ViewStudentId")) {
          if (preferences.getBoolean("Permission_ViewStudentId", false)) {
            studentIdButton.setVisibility(View.VISIBLE);
          } else {
            studentIdButton.setVisibility(View.GONE);
          }
        }
      }
    };
    // The listener is removed in onDestroyView. Without that, it would keep the destroyed views alive.
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  private void showPlaceholder() {
    ((ImageView) getView().findViewById(2131296560)).setImageResource(2131231017);
  }

  private void loadTicket(LoadMode loadMode) {
    DocumentRepository.getInstance().loadPublicTransport((res, err) -> {
      // A result that arrives after detach only stops the spinner.
      if (isDetached() || getContext() == null) {
        refreshLayout.setRefreshing(false);
        return;
      }

      if (err != null) {
        refreshLayout.setRefreshing(false);
        Toast.makeText(getContext(), getString(2131755051), Toast.LENGTH_LONG).show();
        DiagnosticLog.errorWithDetail("IdentityCard", "Unable to load image 'TransportTicket'. Error: " + err);
        return;
      }
      // Same rule as the student card: a cached result in cache-then-update mode keeps the spinner
      // running, and anything else stops it.
      if (loadMode == LoadMode.LoadFromCacheAndUpdateIfNeeded && res.isFromCache) {
        DiagnosticLog.infoWithDetail("IdentityCard", "Keep refreshing indicator alive, image download still pending.");
      } else {
        refreshLayout.setRefreshing(false);
      }
      // Only a downloaded image counts as an update; a cached one leaves the 12 hour check due.
      if (!res.isFromCache) {
        preferences.edit().putLong("TransportTicket_Last_Update", System.currentTimeMillis()).apply();
      }
      ((ImageView) getView().findViewById(2131296559)).setImageBitmap(res.bitmap);
    }, loadMode);
  }

  /**
   * Pauses the endless animation while the fragment is not in front, and onResume resumes it.
   */
  public void onPause() {
    super.onPause();
    if (slideAnimator != null) {
      slideAnimator.pause();
    }
  }

  public void onResume() {
    super.onResume();
    if (slideAnimator != null) {
      slideAnimator.resume();
    }
  }

  @Override
  public void onRefresh() {
    ((IdentityCardsActivity) getActivity()).fetchPermissions();
    loadTicket(LoadMode.Download);
  }

  public void onStart() {
    super.onStart();
    // reload when the last update is at least 12 hours old
    if (System.currentTimeMillis() - preferences.getLong("TransportTicket_Last_Update", 0) >= 43200000L) {
      // The delayed task checks getView because the view may be torn down within the 500 ms.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          if (getView() != null) {
            loadTicket(LoadMode.LoadFromCacheAndUpdateIfNeeded);
          }
        }
      }, 500);
    }
  }

  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    setupRefreshLayout(view);
    setupPreferences(view);
    // The placeholder goes on the slider image, a different view from the ticket image this load
    // fills.
    loadTicket(LoadMode.LoadFromCache);
    showPlaceholder();
    setupStudentIdButton();
    // Needs the slider's parent to be a LinearLayout; the cast fails for any other container.
    startSlideAnimation();
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
    preferences = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
    return layoutInflater.inflate(2131492958, container, false);
  }

  public void onDestroyView() {
    super.onDestroyView();
    if (slideAnimator != null) {
      slideAnimator.removeAllListeners();
      slideAnimator.cancel();
    }
    // The listener was assigned in onViewCreated and the preferences in onCreateView, both before
    // this point.
    preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    DocumentRepository.getInstance().clear();
  }
}
