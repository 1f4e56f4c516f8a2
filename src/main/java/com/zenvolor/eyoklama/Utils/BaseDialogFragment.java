/*
 * Base for framework DialogFragments. It keeps the host activity from onAttach, creates a Notice
 * once, and shows or hides the keyboard. It also runs a blinking alpha animation that
 * stopBlinkAnimation cancels. A target fragment can be set in a chain, and show commits even after
 * state is saved.
 */
package com.zenvolor.eyoklama.Utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BaseDialogFragment extends DialogFragment {

    protected final String className = getClass().getSimpleName().toString();
    private Activity _activity;
    protected Notice notice;
    protected AlphaAnimation alphaAnimation;
    public void Close()
    {
        dismiss();
    }

    public void OpenKeyBoard()
    {
        // Needs the dialog to exist already; the keyboard then shows when the dialog window gains
        // focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden with the activity's window token, and ALWAYS_HIDDEN keeps it
        // hidden when that window regains focus.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void startBlinkAnimation(View view)
    {
        alphaAnimation = new AlphaAnimation(1F, 0.2F);

        alphaAnimation.setDuration(2000);

        alphaAnimation.setRepeatMode(Animation.REVERSE);

        // Set the animation to repeat indefinitely
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        alphaAnimation.setFillAfter(false);

        // start Animation
        view.startAnimation(alphaAnimation);
    }

    protected Activity getHostActivity()
    {
        return _activity;
    }

    protected void stopBlinkAnimation()
    {
        // Call only after startBlinkAnimation, since alphaAnimation is null until then.
        alphaAnimation.cancel();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Stored so getHostActivity returns the activity this fragment was attached to.
        _activity = activity;

        if (notice == null)
            notice = new Notice(activity);
    }

    public BaseDialogFragment setDialogTargetFragment(@Nullable Fragment f, int requestCode) {
        setTargetFragment(f, requestCode);
        // Returns this for chaining, for example new X().setDialogTargetFragment(f,
        // 1).show(manager, tag).
        return this;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        try {
            // Committing with state loss lets the dialog show after the activity saved its state.
            // An IllegalStateException is swallowed, and then the dialog simply does not appear.
            final FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (final IllegalStateException ignored) {
        }
    }
}
