/*
 * Base fragment that hosts child fragments in a container and swaps them by tag through the child
 * FragmentManager. changeFragment detaches or removes the current child, found by tag through
 * getFragment, then attaches the new one and commits. All these steps share one pending
 * transaction in mFragmentTransaction, which ensureTransaction creates lazily with optional
 * animations and commitTransactions commits and clears. getFragment reuses a fragment the manager
 * already has under the tag, or else treats the tag as a class name and builds it with its
 * no-argument constructor. onCreateAnimation tracks running enter animations and calls
 * enterAnimationEnded when one stops, while onStart reports a page view to analytics.
 */
package com.renvolia.framework.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.AIMFragmentTransaction;

import java.lang.reflect.InvocationTargetException;

/**
 * A simple {@link Fragment} subclass.
 */
public class AimFragment extends Fragment implements AIMFragmentTransaction.TransactionProtocol {

    protected View rootView;
    //FragmentMananager and FragmentTransaction used by this fragment
    private FragmentManager mFragmentManager;
    /**
     * Pending child transaction shared by attach, detach and remove; it is null again after a
     * non-empty commit.
     */
    private FragmentTransaction mFragmentTransaction;
    //Reference to the current visible child fragment
    protected Fragment mCurrentFragment; //The current Fragment
    //A Tag to the current fragment within this fragment's life cycle
    protected String mCurrentFragmentTag;

    // A handler to run callbacks during animation
    private final Handler mDrawerHandler = new Handler();
    /**
     * True from the start to the end of an enter animation; exit animations never change it.
     */
    protected boolean animating;

    /**
     * Enter/exit pair used when a caller passes fewer than two animation ids.
     */
    protected static int[] defaultAnim = new int[]{R.anim.fade_in_short, R.anim.fade_out_short};

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Zero means no animation resource was given, and returning null leaves the default
        // behaviour.
        if (nextAnim == 0) {
            return null;
        }

        final Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (enter) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // A null token removes every callback and message posted to mDrawerHandler, so
                    // nothing queued during the animation runs after it ends.
                    mDrawerHandler.removeCallbacksAndMessages(null);
                    enterAnimationEnded();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return anim;
    }

    /**
     * Empty hook that subclasses override to act once the enter animation has finished.
     */
    protected void enterAnimationEnded() {

    }

    public AimFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Placeholder view built in code; subclasses supply their own layout.
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.hello_blank_fragment);
        return textView;
    }


    //Sends a page view to analytics when the fragment starts.
    @Override
    public void onStart() {
        super.onStart();
        analyticsPageViewStart();
    }

    protected void analyticsPageViewStart() {
        // Send the name of this fragment to analytics
        app = MainApplication.getInstance();
        // Analytics may be absent or have standard events turned off. When sent, the page name is
        // the fully qualified class name of the running subclass.
        if (app.analytics != null && app.analytics.getStandardEventsEnabled()) {
            app.analytics.sendAnalyticsPageView(this.getClass().getName(), null);
        }
    }

    private MainApplication app;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //Use Childfragment Manager to handle our child Fragments
        try {
            // Every transaction method below uses this manager, so changeFragment can only run
            // after the fragment has been attached.
            mFragmentManager = getChildFragmentManager();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * A new transaction is built only when none is pending; a pending one is returned as it is,
     * even if other animations are asked for. Example: null gives no animations, {a} falls back to
     * defaultAnim, {a,b,c} uses only a and b, and four or more ids set enter, exit, pop-enter and
     * pop-exit.
     */
    protected FragmentTransaction ensureTransaction(final int[] fragmentAnimations) {
        if (mFragmentTransaction == null) {
            if (fragmentAnimations != null) {
                int[] animations = fragmentAnimations;

                if (animations.length < 2) {
                    animations = defaultAnim;
                }
                if (animations.length > 3) {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(
                            animations[0],
                            animations[1],
                            animations[2],
                            animations[3]);

                } else {
                    mFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(
                            animations[0],
                            animations[1]);
                }
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
            }
        }
        return mFragmentTransaction;
    }

    /**
     * Returns false with no change when the tag equals the current one. Otherwise the current
     * child is detached, keeping its instance, or removed, then the new one is attached to id, or
     * to R.id.lytContentFrame when id is 0 or less, and everything is committed in one
     * transaction. While a current tag is set, tag must not be null.
     */
    public boolean changeFragment(int id, String tag, Fragment show, boolean addToBackStack, final int[] fragmentAnimations, Bundle args, boolean detach) {
        //Make sure that the selection does not contain the fragment we are trying to attach.
        if (mCurrentFragmentTag != null) {
            if (tag.equals(mCurrentFragmentTag)) {
                //We are Already this
                return false;
            } else {
                //This is different to our current Fragment tag so
                //Pop the current fragment
                if (detach) {
                    detachFragment(getFragment(mCurrentFragmentTag, args), fragmentAnimations);
                } else {
                    removeFragment(getFragment(mCurrentFragmentTag, args), fragmentAnimations);
                }
            }
        }
        //Attach the new fragment to our container
        mCurrentFragment = attachFragment(((id <= 0) ? R.id.lytContentFrame : id), show, tag, addToBackStack, fragmentAnimations);
        // Set here as well, because attachFragment updates the tag only when it actually attaches
        // or adds the fragment.
        mCurrentFragmentTag = tag;
        commitTransactions();
        return true;
    }

    /**
     * Checks in {@link FragmentManager} if the fragment has been initialised, if so, it is reused. If not, a new fragment with the requested tag is created.
     *
     * @param tag  The tag of the desired fragment.
     * @param args Any initialising arguments that should be passed.
     * @return The fragment requested.
     */
    public Fragment getFragment(final String tag, final Bundle args) {
        Fragment f = mFragmentManager.findFragmentByTag(tag);
        if (f == null) {
            Class<?> c = null;
            try {
                // Stripping "class " lets a Class.toString() value such as "class com.example.Foo"
                // serve as the tag.
                c = Class.forName(tag.replace("class ", ""));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (c != null && Fragment.class.isAssignableFrom(c)) {
                try {
                    // The fragment needs a public no-argument constructor; any reflection failure
                    // is printed and f stays null.
                    f = (Fragment) c.getConstructor().newInstance();
                    f.setArguments(args);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    // The exception is thrown and caught at once only to print a stack trace, so
                    // the caller receives null.
                    throw new FragmentNotFoundException("The requested fragment could not found within this application, Or does not extend fragment");
                } catch (FragmentNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
        return f;
    }

    class FragmentNotFoundException extends Exception
    {
        public FragmentNotFoundException() { super(); }
        public FragmentNotFoundException(String message) { super(message); }
    }

    /**
     * A null fragment adds nothing to the transaction and is returned as null. An already added,
     * attached fragment is left as it is, apart from the optional back-stack entry.
     */
    protected Fragment attachFragment(int id, Fragment f, String tag, boolean addToBackStack, final int[] fragmentAnimations) {

        if (f != null) {
            ensureTransaction(fragmentAnimations);
            if (addToBackStack) {
                // The back-stack entry is named with the previous tag, because mCurrentFragmentTag
                // is updated only after this line.
                mFragmentTransaction.addToBackStack(mCurrentFragmentTag);
            }

            if (f.isDetached()) {
                mFragmentTransaction.attach(f);
                mCurrentFragmentTag = tag;
            } else if (!f.isAdded()) {
                mFragmentTransaction.add(id, f, tag);
                mCurrentFragmentTag = tag;
            }
        }
        return f;
    }

    /**
     * Detaching keeps the instance in the manager, so a later getFragment with the same tag finds
     * and reattaches it.
     */
    protected void detachFragment(Fragment f, final int[] fragmentAnimations) {
        if (f != null && !f.isDetached()) {
            ensureTransaction(fragmentAnimations);
            mFragmentTransaction.detach(f);
        }
    }

    /**
     * Removing drops the fragment from the manager after commit, so a later getFragment with its
     * tag builds a new instance.
     */
    protected void removeFragment(Fragment f, final int[] fragmentAnimations) {
        if (f != null && !f.isDetached()) {
            ensureTransaction(fragmentAnimations);
            mFragmentTransaction.remove(f);
        }
    }

    protected void commitTransactions() {
        // An empty transaction is not committed and stays pending, so the next ensureTransaction
        // returns it with its original animations.
        if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            mFragmentTransaction = null;
        }
    }
}
