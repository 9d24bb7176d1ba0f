/*
 * Shows a fixed layout inside a pull-to-refresh container; a pull asks the host activity to fetch
 * permissions, and the spinner is stopped at once instead of waiting for that fetch.
 */
package app.identity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.tordatro.activities.IdentityCardsActivity;

public class IdentityCardInfoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  private SwipeRefreshLayout refreshLayout;

  public void onViewCreated(View view, Bundle bundle) {
    super.onViewCreated(view, bundle);
    refreshLayout = view.findViewById(2131296844);
    refreshLayout.setOnRefreshListener(this);
  }

  @Override
  public void onRefresh() {
    ((IdentityCardsActivity) getActivity()).fetchPermissions();
    // Runs right after fetchPermissions returns. The cast before it throws ClassCastException if
    // the host is not an IdentityCardsActivity.
    refreshLayout.setRefreshing(false);
  }

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    return inflater.inflate(2131492957, group, false);
  }
}
