package jp.co.evbelio.globalchat.globe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.NamedBitmap;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.RecyclerView;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.topics.TopicsFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class GlobeFragment extends Fragment implements TutorialManager.TutorialClickListener, AlertDialogFragmentListener {
    /**
     * Coordinates of one capital, in degrees. Gson fills it from Capitals.json, where each entry
     * is keyed by country code.
     */
    private class Capital {
        private double latitude;
        private double longitude;
    }
    /**
     * Constant names double as dialog tags: onClickAlert turns a tag back with valueOf, so
     * renaming a constant changes which tag it answers to.
     */
    private enum Dialog {
        RETRY_TOPICS,
        RETRY_USERS
    }

    private static final String EXTRA_CATEGORY_ID = "extra_category_id";
    private static final String EXTRA_COUNTRY_CODE = "extra_country_code";

    public interface GlobeFragmentListener {
        void setCountryCode(String countryCode);
    }

    private String categoryId;
    private String selectedCountryCode;
    private GlobeController globeController;
    private RecyclerView userListView;
    private GlobeUserListAdapter adapter;
    private ComponentObject popupObject;
    private HashMap<String, Capital> capitals;

    /**
     * Empty strings are left out of the bundle, so onActivityCreated reads them back as null
     * rather than "".
     */
    public static GlobeFragment newInstance(String categoryId, String selectedCountryCode) {
        final GlobeFragment fragment = new GlobeFragment();
        final Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(categoryId)) {
            bundle.putString(EXTRA_CATEGORY_ID, categoryId);
        }
        if (!TextUtils.isEmpty(selectedCountryCode)) {
            bundle.putString(EXTRA_COUNTRY_CODE, selectedCountryCode);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_globe, container, false);
    }

    /**
     * Capitals must be loaded before any marker is placed, because every marker position is looked
     * up by country code in that map.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments
        final Bundle bundle = getArguments();
        if (bundle != null) {
            categoryId = bundle.getString(EXTRA_CATEGORY_ID, null);
            selectedCountryCode = bundle.getString(EXTRA_COUNTRY_CODE, null);
        }

        // Capitals
        loadCapitals();

        // Globe
        globeController = new GlobeController(getActivity());
        globeController.setPerfInterval(300);
        // Markers carry a String map as userObject whose "type" tells a country flag ("country")
        // from the count popup ("popup").
        globeController.gestureDelegate = new GlobeController.GestureDelegate() {
            @Override
            public void userDidSelect(GlobeController globeController, Object o, Point2d point2d, Point2d point2d1) {
                final ScreenMarker marker = (ScreenMarker) o;
                final Map<String, String> map = (Map<String, String>) marker.userObject;
                // The tutorial's fixed popup carries no map and does nothing when tapped.
                if (map == null) {
                    return;
                }
                if (map.get("type").equals("country")) {
                    // Remove Popup
                    if(popupObject != null) {
                        globeController.removeObject(popupObject, MaplyBaseController.ThreadMode.ThreadAny);
                    }

                    // Configure
                    final String countryCode = map.get("country_code");
                    final String count = map.get("count");
                    final Capital c = capitals.get(countryCode);

                    final ScreenMarker popupMarker = new ScreenMarker();
                    popupMarker.selectable = true;
                    final Bitmap popupBitmap = createPopupBitmap(countryCode, count);
                    popupMarker.size = new Point2d(popupBitmap.getWidth(), popupBitmap.getHeight());
                    // The "_popup" suffix keeps the popup image name apart from the flag image,
                    // which is named by the bare country code.
                    popupMarker.image = new NamedBitmap(countryCode + "_popup", popupBitmap);
                    popupMarker.loc = Point2d.FromDegrees(c.longitude, c.latitude);

                    final Map<String, String> popupMap = new HashMap<>();
                    popupMap.put("type", "popup");
                    popupMap.put("country_code", countryCode);
                    popupMarker.userObject = popupMap;

                    // Display
                    final MarkerInfo markerInfo = new MarkerInfo();
                    // A higher draw priority than the flag markers, which use a default
                    // MarkerInfo, so the popup draws over them.
                    markerInfo.setDrawPriority(10001);
                    popupObject = globeController.addScreenMarker(popupMarker, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);

                    // Get Users
                    getUsers(countryCode);
                } else if (map.get("type").equals("popup")) {
                    // Tapping the popup passes its country to the TopicsFragment registered under
                    // its class name, then returns to it.
                    final GlobeFragmentListener listener = (GlobeFragmentListener) getFragmentManager().findFragmentByTag(TopicsFragment.class.getName());
                    listener.setCountryCode(map.get("country_code"));

                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void userDidTap(GlobeController globeController, Point2d point2d, Point2d point2d1) {
                // Tapping empty globe closes an open popup and goes back to the user list for no
                // country; with no popup it does nothing.
                if(popupObject != null) {
                    globeController.removeObject(popupObject, MaplyBaseController.ThreadMode.ThreadAny);
                    popupObject = null;

                    // Pull Users
                    getUsers(null);
                }
            }

            @Override
            public void userDidTouch(GlobeController globeController) {

            }
        };

        // Map
        final MBTileSource tileSource = new MBTileSource(getActivity());
        final SphericalMercatorCoordSystem coordSys = new SphericalMercatorCoordSystem();
        final QuadImageTileLayer layer = new QuadImageTileLayer(globeController, coordSys, tileSource);
        // Up to 8 tiles are fetched at once.
        layer.setSimultaneousFetches(8);
        layer.setHandleEdges(true);
        // Spherical Mercator stops short of the poles, so the layer fills them in.
        layer.setCoverPoles(true);
        layer.setSingleLevelLoading(false);
        layer.setUseTargetZoomLevel(false);
        globeController.addLayer(layer);

        final RelativeLayout contentView = (RelativeLayout) getView().findViewById(R.id.globe_view);
        contentView.addView(globeController.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Back Button
        final View backButton = getView().findViewById(R.id.globe_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Tutorial state 8 shows a fixed France flag with a popup reading "100" and skips the
        // topics request; only the other branch fetches real counts.
        if (Settings.getInt(getActivity().getApplicationContext(), R.string.key_tutorial_state, TutorialManager.STATE_TOP) == TutorialManager.STATE_GLOBE2) {
            final int flag = LanguageManager.sharedManager().getFlagImageByCountry(getActivity(), "FR");
            final Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(flag)).getBitmap();

            final List<ScreenMarker> markers = new ArrayList<>();
            final ScreenMarker marker = new ScreenMarker();

            final Capital capital = capitals.get("FR");

            marker.size = new Point2d(dpToPx(18), dpToPx(18));
            marker.image = new NamedBitmap("FR", bitmap);
            marker.loc = Point2d.FromDegrees(capital.longitude, capital.latitude);
            markers.add(marker);

            final ScreenMarker popupMarker = new ScreenMarker();
            popupMarker.selectable = true;
            final Bitmap popupBitmap = createPopupBitmap("FR", "100");
            popupMarker.size = new Point2d(popupBitmap.getWidth(), popupBitmap.getHeight());
            popupMarker.image = new NamedBitmap("FR_popup", popupBitmap);
            popupMarker.loc = Point2d.FromDegrees(capital.longitude, capital.latitude);
            markers.add(popupMarker);

            final MarkerInfo markerInfo = new MarkerInfo();
            globeController.addScreenMarkers(markers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);

            globeController.setHeight(0.8);
            final Point2d dest = Point2d.FromDegrees(capital.longitude, capital.latitude);
            globeController.animatePositionGeo(dest.getX(), dest.getY(), 0.0, 0.3);
        } else {
            // User's Country
            if (TextUtils.isEmpty(selectedCountryCode)) {
                // With no country passed in, the globe opens on the current user's country.
                selectedCountryCode = User.currentUser(getActivity().getApplicationContext()).getCountry_code();
            }

            globeController.setHeight(0.8);
            // A country with no entry in Capitals.json keeps the default camera.
            if (selectedCountryCode != null && capitals.get(selectedCountryCode) != null) {
                final Capital c = capitals.get(selectedCountryCode);
                final Point2d dest = Point2d.FromDegrees(c.longitude, c.latitude);
                // The camera starts 100 degrees east and 50 degrees south of the capital and
                // animates back to it, giving a spin-in effect.
                final Point2d start = Point2d.FromDegrees(c.longitude + 100.0, c.latitude - 50.0);
                globeController.setPositionGeo(start.getX(), start.getY(), 0.0);
                globeController.animatePositionGeoZoom(dest.getX(), dest.getY(), 1.2);
            }

            // Topics
            getTopics();
        }

        // User List
        userListView = (RecyclerView) getView().findViewById(R.id.user_list);
        userListView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        userListView.setLayoutManager(layoutManager);

        adapter = new GlobeUserListAdapter(getActivity(), getChildFragmentManager(), getActivity());
        adapter.setOnSelectItemListener(new GlobeUserListAdapter.OnSelectItemListener() {
            @Override
            public void onSelectItem(int position) {
                userListView.smoothScrollToPosition(position);
            }
        });

        // adapter.onScroll runs only when the user starts dragging, not for the
        // smoothScrollToPosition started by onSelectItem.
        userListView.addOnScrollListener(new android.support.v7.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.support.v7.widget.RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(newState == android.support.v7.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                    adapter.onScroll();
                }
            }
        });

        getUsers(null);
    }

    private void loadCapitals() {
        try {
            final InputStream is = getActivity().getAssets().open("Capitals.json");
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // On an IOException capitals stays null.
            capitals = new Gson().fromJson(br, new TypeToken<HashMap<String, Capital>>() {
            }.getType());
        } catch (IOException e) {
            Log.e("load", e.toString());
        }
    }

    /**
     * The response maps country code to topic count; a null or empty result places no markers.
     */
    private void getTopics() {
        final Map<String, Object> params = new HashMap<>();
        params.put("user_country", true);
        if (!TextUtils.isEmpty(categoryId)) {
            params.put("category_id", categoryId);
        }
        ApiClient.getInstance(getActivity().getApplicationContext()).get("topics/count_by_country", params, new TypeToken<JSONObject>() {
        }).subscribe(new Action1<Response<JSONObject>>() {
            @Override
            public void call(Response<JSONObject> jsonObjectResponse) {
                final JSONObject result = jsonObjectResponse.getResult();
                if (result == null || result.length() == 0) {
                    return;
                }

                final List<ScreenMarker> markers = new ArrayList<>();
                final Iterator<String> it = result.keys();
                while (it.hasNext()) {
                    final String countryCode = it.next();
                    final int count;
                    try {
                        count = (int) result.get(countryCode);
                    } catch (JSONException ex) {
                        continue;
                    }

                    final Capital capital = capitals.get(countryCode);
                    // Countries with no entry in Capitals.json get no marker.
                    if (capital == null) {
                        continue;
                    }

                    int flag = LanguageManager.sharedManager().getFlagImageByCountry(getActivity(), countryCode);
                    // 0 means no flag drawable for this code, so a generic icon is used.
                    if (flag == 0) {
                        flag = R.drawable.common_user_icon_02;
                    }
                    final Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(flag)).getBitmap();

                    final ScreenMarker marker = new ScreenMarker();
                    marker.selectable = true;
                    marker.size = new Point2d(dpToPx(18), dpToPx(18));
                    marker.image = new NamedBitmap(countryCode, bitmap);
                    marker.loc = Point2d.FromDegrees(capital.longitude, capital.latitude);

                    final Map<String, String> map = new HashMap<>();
                    map.put("type", "country");
                    map.put("country_code", countryCode);
                    // Stored as text because userObject maps hold only Strings; the popup shows it
                    // as is.
                    map.put("count", Integer.toString(count));
                    marker.userObject = map;

                    markers.add(marker);
                }

                final MarkerInfo markerInfo = new MarkerInfo();
                globeController.addScreenMarkers(markers, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment.newRetryInstance()
                        .show(getChildFragmentManager(), Dialog.RETRY_TOPICS.name());
            }
        });
    }

    /**
     * The list is cleared before the request so users of the previous country are not shown while
     * loading. A null or empty code is sent as "none".
     */
    private void getUsers(String countryCode) {
        adapter.setItems(new ArrayList<User>());

        // API
        final Map<String, Object> params = new HashMap<>();

        if (TextUtils.isEmpty(countryCode)) {
            params.put("country_code", "none");
        } else {
            params.put("country_code", countryCode);
        }

        final Context c = getActivity().getApplicationContext();
        ApiClient.getInstance(c).get("users", params, new TypeToken<List<User>>() {
        }).subscribe(new Action1<Response<List<User>>>() {
            @Override
            public void call(Response<List<User>> listResponse) {
                final List<User> result = listResponse.getResult();

                adapter.setItems(result);

                // Load
                if(userListView.getAdapter() == null) {
                    userListView.setAdapter(adapter);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment.newRetryInstance()
                        .show(getChildFragmentManager(), Dialog.RETRY_USERS.name());
            }
        });
    }

    /**
     * Renders the popup view offscreen to a bitmap. The view is attached to globe_view only long
     * enough to be measured, laid out and drawn, then removed.
     */
    private Bitmap createPopupBitmap(String countryCode, String count) {
        final Activity activity = getActivity();
        final RelativeLayout contentView = (RelativeLayout) getView().findViewById(R.id.globe_view);
        final LinearLayout popupView = new LinearLayout(activity);
        popupView.setVisibility(View.INVISIBLE);
        popupView.setOrientation(LinearLayout.VERTICAL);
        popupView.setBackgroundColor(Color.TRANSPARENT);
        contentView.addView(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout textView = new LinearLayout(activity);
        textView.setOrientation(LinearLayout.VERTICAL);
        textView.setBackgroundColor(Color.WHITE);
        popupView.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView countryText = new TextView(activity);
        countryText.setGravity(Gravity.CENTER);
        countryText.setTextSize(13.0f);
        countryText.setText(LanguageManager.sharedManager().getCountryDisplayName(activity.getApplicationContext(), countryCode));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These margins are raw pixels, not dp. The same params object is shared by both text
        // views.
        lp.setMargins(10, 10, 10, 10);
        textView.addView(countryText, lp);

        final TextView topicText = new TextView(activity);
        topicText.setGravity(Gravity.CENTER);
        topicText.setTextSize(12.0f);
        topicText.setText(TextUtils.concat(count, " ", getString(R.string.globe_topics)));
        textView.addView(topicText, lp);

        // Transparent 80dp space under the white box, so the visible box sits above the flag drawn
        // at the same location.
        final View offsetView = new View(activity);
        offsetView.setBackgroundColor(Color.TRANSPARENT);
        popupView.addView(offsetView, ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80));

        popupView.setDrawingCacheEnabled(true);
        popupView.setVisibility(View.VISIBLE);
        popupView.destroyDrawingCache();
        // UNSPECIFIED lets the view take its natural wrap-content size.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popupView.layout(0, 0, popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
        popupView.buildDrawingCache(true);

        // Copied so the bitmap outlives the drawing cache of the view removed below.
        final Bitmap popupBitmap = Bitmap.createBitmap(popupView.getDrawingCache());

        contentView.removeView(popupView);

        return popupBitmap;
    }

    @Override
    public void onTutorialClick() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag == null) {
            return;
        }

        switch (Dialog.valueOf(tag)) {
            case RETRY_TOPICS:
                switch (which) {
                    case POSITIVE:
                        getTopics();
                        break;
                    default:
                        break;
                }
                break;
            case RETRY_USERS:
                switch (which) {
                    case POSITIVE:
                        // The retry loads users for no country, whatever country was selected.
                        getUsers(null);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Truncates toward zero; for example density 2.625 and 18dp give 47.25, stored as 47px.
     */
    private int dpToPx(int dp) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (metrics.density * dp);
    }

    /**
     * Shows the two globe hints once. The tutorial is marked finished right after the sequence
     * starts, so it is not shown again even if dismissed early.
     */
    private void showTutorial(){
        final Context c = getActivity().getApplicationContext();
        if(TutorialV2Manager.TutorialV2.isFinish(c, TutorialV2Manager.TutorialV2.GLOBE)){
            return;
        }

        ShowcaseConfig config = new ShowcaseConfig();

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity());
        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                .setTarget(getActivity().findViewById(R.id.tutorial_new_user_marker))
                .setDismissOnTouch(true)
                .setContentText(getString(R.string.tutorial_new_user) + "\n\n" + getString(R.string.tutorial_new_user_description))
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                .setTarget(getActivity().findViewById(R.id.tutorial_globe_marker))
                .setDismissOnTouch(true)
                .setContentText(getString(R.string.tutorial_globe) + "\n\n" + getString(R.string.tutorial_globe_description))
                .build());

        sequence.start();

        TutorialV2Manager.TutorialV2.finish(c, TutorialV2Manager.TutorialV2.GLOBE);
    }
}
