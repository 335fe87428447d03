/*
 * Shows a list of user profiles, with a count of anonymous users, in a RecyclerView. newInstance
 * stores both in the argument Bundle, onCreate reads them back, and onCreateView hands them to a
 * UserLevelAdapter. The fragment therefore has to be built through newInstance for its arguments
 * to exist.
 */
package cl.solrotec.isci.transportinspector.infoDetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.adapter.UserLevelAdapter;
import cl.solrotec.isci.transportinspector.model.UserProfile;

import java.util.ArrayList;

public class UserListFragment extends Fragment {

    private UserLevelAdapter adapter;
    private ArrayList<UserProfile> users;
    private int anonymousCount;

    /**
     * @param userProfileList users to list
     * @param anoymousUserCount number displayed as anonymous
     * @return a new instance of fragment UserListFragment
     */
    public static UserListFragment newInstance(ArrayList<UserProfile> userProfileList, int anoymousUserCount) {
        UserListFragment fragment = new UserListFragment();

        Bundle b = new Bundle();
        // The keys "users" and "anonymous" must match the ones read in onCreate.
        b.putParcelableArrayList("users", userProfileList);
        b.putInt("anonymous", anoymousUserCount);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from arguments rather than constructor fields keeps the data across fragment
        // recreation, since the system restores the argument Bundle.
        users = getArguments().getParcelableArrayList("users");
        anonymousCount = getArguments().getInt("anonymous");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.row_user_report_detail, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.user_reports_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is created on every onCreateView, so a recreated view gets a fresh adapter
        // over the same list.
        recyclerView.setAdapter(adapter = new UserLevelAdapter(users, anonymousCount));
        return rootView;
    }


}
