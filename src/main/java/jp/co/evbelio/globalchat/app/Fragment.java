/*
 * Base fragment with helpers for looking up fragments by a class-name tag and for swapping
 * fragments into the activity's container views. The show methods replace a container and push a
 * back-stack entry named by the tag, setFragment replaces without one, and popFragment(Class)
 * unwinds to a named entry. Because the default tag is the class name, findFragmentByClass and
 * popFragment(Class) find what was shown without an explicit tag.
 */
package jp.co.evbelio.globalchat.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import jp.co.evbelio.globalchat.R;

abstract public class Fragment extends android.support.v4.app.Fragment {
    public Fragment() {
        // Gives every subclass a non-null arguments bundle to fill.
        this.setArguments(new Bundle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets the root view take focus, so hideSoftwareKeyboard can move focus onto it.
        getView().setFocusable(true);
        getView().setFocusableInTouchMode(true);
    }

    public ActionBar getActionBar() {
        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        return activity.getSupportActionBar();
    }

    public View findViewById(int id) {
        return this.getView().findViewById(id);
    }

    public android.support.v4.app.Fragment findFragmentByClass(Class clazz) {
        return findFragmentByTag(clazz.getName());
    }

    public android.support.v4.app.Fragment findFragmentByTag(String tag) {
        return getFragmentManager().findFragmentByTag(tag);
    }

    public android.support.v4.app.Fragment findChildFragmentByClass(Class clazz) {
        return findChildFragmentByTag(clazz.getName());
    }

    public android.support.v4.app.Fragment findChildFragmentByTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    public android.support.v4.app.Fragment findChildFragmentById(int id) {
        return getChildFragmentManager().findFragmentById(id);
    }

    public void showFragment(android.support.v4.app.Fragment fragment) {
        showFragment(fragment, fragment.getClass().getName());
    }

    public void showFragment(android.support.v4.app.Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, fragment, tag);
        // The tag also names the back-stack entry, which popFragment(Class) looks up by class
        // name.
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void showFullscreenFragment(android.support.v4.app.Fragment fragment) {
        showFullscreenFragment(fragment, fragment.getClass().getName());
    }

    public void showFullscreenFragment(android.support.v4.app.Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Same as showFragment, but fills the full-screen container instead of the regular one.
        ft.replace(R.id.fullscreen_container, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void setFragment(android.support.v4.app.Fragment fragment) {
        setFragment(fragment, fragment.getClass().getName());
    }

    public void setFragment(android.support.v4.app.Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // No back-stack entry is added, so back does not return to the replaced fragment.
        ft.replace(R.id.container, fragment, tag);
        ft.commit();
    }

    public void hideSoftwareKeyboard(View editText) {
        editText.clearFocus();
        // Moving focus to the root view keeps it from landing on another input field after
        // clearFocus.
        getView().requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the field that had the keyboard; HIDE_NOT_ALWAYS leaves a
        // keyboard the user opened explicitly.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void popFragment() {
        getFragmentManager().popBackStack();
    }

    public void popFragment(Class clazz) {
        // Flag 0 pops the entries above the named one and leaves that entry on top; if no entry
        // has that name, nothing is popped.
        getFragmentManager().popBackStack(clazz.getName(), 0);
    }

    public void onBackPressed() {
        // By default back pops the top entry of the parent fragment manager; subclasses can
        // override to handle it themselves.
        getFragmentManager().popBackStack();
    }
}
