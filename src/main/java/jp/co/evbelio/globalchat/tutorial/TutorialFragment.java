/*
 * Runs an animated walkthrough as a chain of phases. setPhase does the work for one phase, and
 * each phase then either waits for the user or calls showNextPhase when an animation ends, a
 * Handler delay runs out or a title slide finishes. Taps on the start button and leftward flings
 * on the window both advance the chain, but only from the phases that isAnimating treats as idle.
 * Later phases move, fade or remove the views kept in fields by INIT and by earlier phases, so the
 * phases must run in enum order. FINISH records the registration state and swaps in
 * RegisterFragment.
 */
package jp.co.evbelio.globalchat.tutorial;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.animation.Animator.SimpleAnimatorListener;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.utils.ViewUtils;

/**
 * Holds no saved state: the walkthrough always restarts at INIT when the activity is created.
 */
public class TutorialFragment extends Fragment {

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    /**
     * Measured in dp. The fling handler multiplies it by the display density to get pixels.
     */
    private static final float SWIPE_MIN_DISTANCE = 50;

    /**
     * Every timed step uses this one length in milliseconds: tweens, the drawable crossfade and
     * the Handler delays.
     */
    private static final long ANIMATION_DURATION = 500;

    /**
     * Each id must equal its position in the list, because next() finds the following phase by id
     * + 1. A phase inserted in the middle needs every later id shifted up by one.
     */
    enum Phase {
        INIT(0),
        WELCOME(1),
        WELCOME_END(2),
        FIRST_INIT(3),
        FIRST_START(4),
        FIRST_SHOW_USER(5),
        FIRST(6),
        FIRST_END(7),
        NEXT_INIT(8),
        NEXT_START(9),
        NEXT_TRANSLATION_1(10),
        NEXT_TRANSLATION_2(11),
        NEXT(12),
        FINISH(13)
        ;

        private int id;

        Phase(final int id) {
            this.id = id;
        }

        /**
         * Returns the phase whose id is one higher. FINISH has id 13 and no phase has id 14, so
         * idOf falls through and FINISH.next() is FINISH again.
         */
        public Phase next() {
            return idOf(id + 1);
        }

        /**
         * Scans all values linearly, which is fine for fourteen entries. Any id that no phase has,
         * whether negative or too large, maps to FINISH.
         */
        public static Phase idOf(final int id) {
            for (final Phase phase : Phase.values()) {
                if (phase.id == id) {
                    return phase;
                }
            }

            return FINISH;
        }
    }

    /**
     * The current step. isAnimating reads it to gate user input, and showNextPhase reads it to
     * pick the following step.
     */
    private Phase phase;

    /**
     * Only its width is used, as the distance that hideTitles and showTitles slide the titles
     * view.
     */
    private LinearLayout titleContainer;

    /**
     * Parent of all views created at run time: the phone image, the user image, its arrow and both
     * balloons. Their RelativeLayout rules refer to one another by id.
     */
    private RelativeLayout mainContainer;

    /**
     * The view that hideTitles and showTitles actually fade and translate.
     */
    private LinearLayout titles;

    private ImageView backgroundImageView;

    private TextView titleTextView;

    private TextView messageTextView;

    private Button startButton;

    private ImageView displayImageView;

    /**
     * Created in FIRST_SHOW_USER and moved to the top centre in NEXT_START. Both balloons are
     * placed below it, so it must exist before NEXT_TRANSLATION_1.
     */
    private ImageView userImageView;

    /**
     * Added in FIRST_SHOW_USER and faded out and removed from mainContainer in NEXT_START.
     */
    private View userImageArrow;

    /**
     * Carries the id translation_1_view so that the second balloon can be laid out below it.
     */
    private LinearLayout translation1View;

    private LinearLayout translation2View;

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, after onCreateView has inflated the layout, because INIT looks up its views
        // at once.
        setPhase(Phase.INIT);
    }

    /**
     * Advances exactly one phase from the current field value. Every timed continuation and both
     * input handlers go through it.
     */
    private void showNextPhase() {
        // A delay or an animation can end after the user has left the screen.
        if (!isAdded()) return;
        setPhase(phase.next());
    }

    /**
     * Returns false only for INIT, WELCOME, FIRST and NEXT. Every other phase, FINISH included,
     * blocks taps and flings so that a second advance cannot start while an animation is still
     * chaining.
     */
    private boolean isAnimating() {
        boolean result;

        switch (phase) {
            case INIT:
            case WELCOME:
            case FIRST:
            case NEXT:
                result = false;
                break;

            default:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Sets the field first, so that isAnimating already sees the new phase while its animations
     * start. The case order in the switch does not matter: only the enum order decides the
     * sequence.
     */
    private void setPhase(final Phase phase) {
        this.phase = phase;
        switch (phase) {
            case INIT: {
                // Finds the views, wires input and then moves straight on to WELCOME within this
                // same call.
                backgroundImageView = (ImageView)findViewById(R.id.background);
                mainContainer = (RelativeLayout)findViewById(R.id.main_container);
                titleContainer = (LinearLayout)findViewById(R.id.title_container);
                titles = (LinearLayout)findViewById(R.id.titles);

                startButton = (Button)findViewById(R.id.start_button);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Extra taps during a transition are simply dropped rather than queued.
                        if (!isAnimating()) {
                            showNextPhase();
                        }
                    }
                });
                startButton.setText(R.string.tutorial_next);

                titleTextView = (TextView)findViewById(R.id.title);
                messageTextView = (TextView)findViewById(R.id.message);

                final float minSwipeDistance =
                        SWIPE_MIN_DISTANCE * getResources().getDisplayMetrics().density;

                final GestureDetector gestureDetector = new GestureDetector(
                        getActivity(),
                        new GestureDetector.SimpleOnGestureListener() {
                            // Returning true for the down event makes onTouchEvent claim the
                            // gesture. Without it the window view would not receive the later move
                            // and up events, and onFling would never fire.
                            @Override
                            public boolean onDown(final MotionEvent e) {
                                return true;
                            }

                            @Override
                            public boolean onFling(
                                    final MotionEvent e1,
                                    final MotionEvent e2,
                                    final float velocityX,
                                    final float velocityY) {
                                final boolean result;

                                // Only a leftward fling (negative velocityX) longer than the dp
                                // threshold advances, and only in a resting phase, as for the
                                // button. At density 2 the threshold is 100px.
                                if (Math.abs(e2.getX() - e1.getX()) > minSwipeDistance
                                        && velocityX < 0 && !isAnimating()) {
                                    showNextPhase();
                                    result = true;
                                } else {
                                    result = false;
                                }

                                return result;
                            }
                        });

                // The whole window forwards its touches to the detector, so a fling anywhere on
                // screen counts.
                findViewById(R.id.window).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });

                // INIT is a set-up step only, so the user first sees WELCOME.
                showNextPhase();
                break;
            }

            case WELCOME: {
                // getView may be null in principle, so the background colour is set only when a
                // root view exists.
                final View view = getView();
                if (view != null) {
                    view.setBackgroundColor(0xFFEEEEEE);
                }
                titleTextView.setText(R.string.tutorial_welcome_title);
                messageTextView.setText(R.string.tutorial_welcome_message);

                // Created in code and centred in mainContainer. WELCOME then waits for input,
                // which leaves time for a layout pass before WELCOME_END reads this view's width.
                displayImageView = new ImageView(getActivity());
                displayImageView.setImageResource(R.drawable.tutorial_welcome_phone);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mainContainer.addView(displayImageView, lp);
                break;
            }

            case NEXT: {
                startButton.setText(R.string.tutorial_start);
                break;
            }

            case WELCOME_END: {
                // The phone's current left edge while it is centred, so the switch to
                // ALIGN_PARENT_LEFT causes no jump when the animation starts.
                final float startOffset =
                        (mainContainer.getWidth() - displayImageView.getWidth()) / 2.0f;

                // The distance to travel, chosen so the image stops 20dp from the left edge.
                // Example: container 1080px, image 400px, density 2 gives startOffset 340 and
                // offset 300, so leftMargin runs from 340 down to 40.
                final float offset = startOffset
                        - (20.0f * getResources().getDisplayMetrics().density);

                final Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(
                            final float interpolatedTime, final Transformation t) {
                        // Builds new layout params on every frame. CENTER_VERTICAL keeps the
                        // vertical centring that CENTER_IN_PARENT gave before.
                        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.leftMargin = Math.round(startOffset - (offset * interpolatedTime));
                        displayImageView.setLayoutParams(lp);
                    }
                };
                animation.setDuration(ANIMATION_DURATION);
                displayImageView.startAnimation(animation);

                // The phone slide runs at the same time, but only the end of the title slide moves
                // the chain on. The two have the same duration.
                hideTitles(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                });
                break;
            }

            case FIRST_INIT: {
                // The title text changes while hideTitles from the previous phase has moved the
                // titles out of sight.
                titleTextView.setTextColor(0xFFFFFFFF);
                messageTextView.setTextColor(0xFFFFFFFF);
                titleTextView.setText(R.string.tutorial_first_title);
                messageTextView.setText(R.string.tutorial_first_message);

                // A pause of one animation length before the titles come back. A Handler created
                // here posts to this thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                },  ANIMATION_DURATION);
                break;
            }

            case FIRST_START: {
                // Fades the background image in from fully transparent at the same time as the
                // phone swap and the title slide.
                final ObjectAnimator backgroundAnimation = ObjectAnimator.ofFloat(
                        backgroundImageView, "alpha", 0, 1.0f
                );
                backgroundAnimation.setDuration(ANIMATION_DURATION);
                backgroundAnimation.start();

                // Crossfades from whatever the phone image shows now to the first-phase phone
                // image over one animation length.
                final TransitionDrawable displayImageDrawable = new TransitionDrawable(new Drawable[] {
                        displayImageView.getDrawable(),
                        getResources().getDrawable(R.drawable.tutorial_first_phone)
                });
                displayImageView.setImageDrawable(displayImageDrawable);

                displayImageDrawable.startTransition(Math.round(ANIMATION_DURATION));

                // Only the end of the title slide advances the chain. The fade and the crossfade
                // are left to finish on their own.
                showTitles(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                });

                break;
            }

            case FIRST_SHOW_USER: {
                userImageView = new ImageView(getActivity());
                userImageView.setImageResource(R.drawable.tutorial_first_user);
                // The id lets the arrow and the first balloon position themselves relative to this
                // view.
                userImageView.setId(R.id.user_image_view);
                // The 60dp bottom padding makes the view taller than its picture.
                // NEXT_TRANSLATION_1 later cancels it with a negative top margin so the balloon
                // sits close to the picture.
                final int paddingBottom =
                        Math.round(60.0f * getResources().getDisplayMetrics().density);
                userImageView.setPadding(0, 0, 0, paddingBottom);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = Math.round(20 * getResources().getDisplayMetrics().density);
                mainContainer.addView(userImageView, lp);

                userImageArrow = new View(getActivity());
                ViewUtils.setBackground(
                        userImageArrow,
                        new ShapeDrawable(new Shape() {
                            @Override
                            public void draw(final Canvas canvas, final Paint paint) {
                                // Draws a filled triangle whose point is at the left edge, halfway
                                // down the part below a 25dp top band, and whose base is the right
                                // edge from the top of that band to the bottom. Example: 300px by
                                // 150px at density 2 gives the point at (0, 100) and the base from
                                // (300, 50) to (300, 150).
                                final float paddingTop =
                                        25.0f * getResources().getDisplayMetrics().density;
                                final float height = canvas.getHeight() - paddingTop;

                                final Path path = new Path();
                                path.moveTo(0, (height / 2.0f) + paddingTop);
                                path.lineTo(canvas.getWidth(), paddingTop);
                                path.lineTo(canvas.getWidth(), canvas.getHeight());
                                path.close();

                                paint.setColor(0xFFEFEFEF);
                                paint.setStyle(Paint.Style.FILL);

                                canvas.drawPath(path, paint);
                            }
                        })
                );

                // The arrow is three quarters as wide as the phone image, for example 300px for a
                // 400px phone, and 75dp high. It sits left of the user image and is top-aligned
                // with it.
                final int width = Math.round((displayImageView.getWidth() / 4.0f) * 3);
                final int height = Math.round(75.0f * getResources().getDisplayMetrics().density);
                final RelativeLayout.LayoutParams arrowLp =
                        new RelativeLayout.LayoutParams(width, height);
                arrowLp.addRule(RelativeLayout.LEFT_OF, R.id.user_image_view);
                arrowLp.addRule(RelativeLayout.ALIGN_TOP, R.id.user_image_view);
                mainContainer.addView(userImageArrow, arrowLp);

                final ObjectAnimator userImageAnim = ObjectAnimator.ofFloat(
                        userImageView, "alpha", 0, 1.0f
                );
                userImageAnim.setDuration(ANIMATION_DURATION);
                // The user image fade ends the phase. The arrow fade has the same duration and
                // runs alongside without a listener.
                userImageAnim.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        showNextPhase();
                    }
                });
                userImageAnim.start();

                final ObjectAnimator userArrowAnim = ObjectAnimator.ofFloat(
                        userImageArrow, "alpha", 0, 1.0f
                );
                userArrowAnim.setDuration(ANIMATION_DURATION);
                userArrowAnim.start();

                break;
            }

            case FIRST_END: {
                // Slides the phone left by the container's full width so it leaves the screen
                // before it is removed.
                final float offsetX = -mainContainer.getWidth();
                final ObjectAnimator animator = ObjectAnimator
                        .ofFloat(displayImageView, "translationX", 0, offsetX);

                animator.setDuration(ANIMATION_DURATION);
                animator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Removed only after the slide, so it stays visible for the whole
                        // animation.
                        mainContainer.removeView(displayImageView);
                    }
                });
                animator.start();

                hideTitles(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                });
                break;
            }

            case NEXT_INIT: {
                titleTextView.setText(R.string.tutorial_next_title);
                messageTextView.setText(R.string.tutorial_next_message);

                // As in FIRST_INIT: new text is set while the titles are hidden, then a pause
                // follows before they return.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                },  ANIMATION_DURATION);

                break;
            }

            case NEXT_START: {
                // The arrow fades out and is removed on its own, without delaying the user image
                // move or the chain.
                final ObjectAnimator userArrowAnim = ObjectAnimator.ofFloat(
                        userImageArrow, "alpha", 1.0f, 0.0f
                );
                userArrowAnim.setDuration(ANIMATION_DURATION);
                userArrowAnim.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        mainContainer.removeView(userImageArrow);
                    }
                });
                userArrowAnim.start();

                // Reads the current right margin, 20dp from FIRST_SHOW_USER, as the starting
                // point, so the switch to ALIGN_PARENT_TOP with explicit margins starts where the
                // image already is.
                final RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) userImageView.getLayoutParams();
                final float startOffsetX = lp.rightMargin;
                // offsetX moves the right margin to the value that centres the image horizontally.
                // offsetY moves its top from vertically centred to 20dp from the top. Example:
                // container 1080 by 1600, image 200 by 300, density 2 gives the right margin
                // running from 40 to 440 and the top margin from 650 to 40.
                final float offsetX =
                        ((mainContainer.getWidth() - userImageView.getWidth()) / 2.0f) - startOffsetX;
                final float startOffsetY = (mainContainer.getHeight() - userImageView.getHeight()) / 2.0f;
                final float offsetY = startOffsetY
                        - (20.0f * getResources().getDisplayMetrics().density);

                final Animation userImageAnim = new Animation() {
                    @Override
                    protected void applyTransformation(
                            final float interpolatedTime, final Transformation t) {

                        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp.rightMargin = Math.round(startOffsetX + (offsetX * interpolatedTime));
                        lp.topMargin = Math.round(startOffsetY - (offsetY * interpolatedTime));
                        userImageView.setLayoutParams(lp);
                    }
                };
                userImageAnim.setDuration(ANIMATION_DURATION);

                userImageView.startAnimation(userImageAnim);

                // Once the titles are back, the chain continues into the first balloon.
                showTitles(new Runnable() {
                    @Override
                    public void run() {
                        showNextPhase();
                    }
                });
                break;
            }

            case NEXT_TRANSLATION_1: {
                // A vertical strip holding a small upward triangle above a coloured text block,
                // half as wide as mainContainer and centred below the user image.
                translation1View = new LinearLayout(getActivity());
                translation1View.setOrientation(LinearLayout.VERTICAL);
                translation1View.setGravity(Gravity.LEFT);
                translation1View.setId(R.id.translation_1_view);
                int width = Math.round(mainContainer.getWidth() / 2.0f);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        width, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.BELOW, R.id.user_image_view);
                // Cancels the user image's bottom padding and pulls the balloon a further 50dp up,
                // so that the fall animation below can bring it down into place.
                lp.topMargin =
                        (-userImageView.getPaddingBottom())
                                - Math.round(50 * getResources().getDisplayMetrics().density);
                mainContainer.addView(translation1View, lp);

                // An upward-pointing triangle filling its bounds, 50dp by 30dp and set 30dp in
                // from the left. Its colour matches the text block, so the two read as one speech
                // balloon.
                final View arrow = new View(getActivity());
                ViewUtils.setBackground(
                        arrow,
                        new ShapeDrawable(new Shape() {
                            @Override
                            public void draw(final Canvas canvas, final Paint paint) {
                                final Path path = new Path();
                                path.moveTo(canvas.getWidth() / 2.0f, 0);
                                path.lineTo(0, canvas.getHeight());
                                path.lineTo(canvas.getWidth(), canvas.getHeight());
                                path.close();

                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(0xFF12CCFD);

                                canvas.drawPath(path, paint);
                            }
                        })
                );
                width = Math.round(50.0f * getResources().getDisplayMetrics().density);
                final int height = Math.round(30.0f * getResources().getDisplayMetrics().density);
                final LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(width, height);
                childLp.leftMargin = Math.round(30.0f * getResources().getDisplayMetrics().density);
                translation1View.addView(arrow, childLp);



                final TextView textView = new TextView(getActivity());
                textView.setText("How are you?");
                textView.setTextColor(0xFFFFFFFF);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundColor(0xFF12CCFD);
                int textHeight = Math.round(50.0f * getResources().getDisplayMetrics().density);
                final LinearLayout.LayoutParams textLp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, textHeight);
                translation1View.addView(textView, textLp);

                // Fades in while dropping by 45dp, which ends 5dp above the padding-cancelled
                // position.
                final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                        translation1View,
                        PropertyValuesHolder.ofFloat("alpha", 0, 1.0f),
                        PropertyValuesHolder.ofFloat(
                                "translationY",
                                0,
                                45.0f * getResources().getDisplayMetrics().density)
                );
                animator.setDuration(ANIMATION_DURATION);
                animator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Moves the offset from translation into layout: -50dp plus 45dp equals
                        // -5dp, so nothing visibly jumps. Example at density 2 with 120px padding:
                        // the margin of -220 plus 90 gives -130, the same as the new margin of
                        // -120 - 10.
                        translation1View.setTranslationY(0);
                        final RelativeLayout.LayoutParams lp =
                                (RelativeLayout.LayoutParams) translation1View.getLayoutParams();
                        lp.topMargin = (-userImageView.getPaddingBottom())
                                - Math.round(5 * getResources().getDisplayMetrics().density);
                        translation1View.setLayoutParams(lp);

                        showNextPhase();
                    }
                });
                animator.start();
                break;
            }

            case NEXT_TRANSLATION_2: {
                // Built like the first balloon with a different colour and text resource. It has
                // no id of its own, since nothing is placed relative to it.
                translation2View = new LinearLayout(getActivity());
                translation2View.setOrientation(LinearLayout.VERTICAL);
                translation2View.setGravity(Gravity.LEFT);
                int width = Math.round(mainContainer.getWidth() / 2.0f);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        width, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.BELOW, R.id.translation_1_view);
                // Starts 40dp up, overlapping the first balloon, and the 40dp drop below brings it
                // back to a zero margin.
                lp.topMargin =
                        Math.round(-40 * getResources().getDisplayMetrics().density);
                mainContainer.addView(translation2View, lp);

                final View arrow = new View(getActivity());
                ViewUtils.setBackground(
                        arrow,
                        new ShapeDrawable(new Shape() {
                            @Override
                            public void draw(final Canvas canvas, final Paint paint) {
                                final Path path = new Path();
                                path.moveTo(canvas.getWidth() / 2.0f, 0);
                                path.lineTo(0, canvas.getHeight());
                                path.lineTo(canvas.getWidth(), canvas.getHeight());
                                path.close();

                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(0xFF9ECA5B);

                                canvas.drawPath(path, paint);
                            }
                        })
                );
                width = Math.round(50.0f * getResources().getDisplayMetrics().density);
                final int height = Math.round(30.0f * getResources().getDisplayMetrics().density);
                final LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(width, height);
                childLp.leftMargin = Math.round(30.0f * getResources().getDisplayMetrics().density);
                translation2View.addView(arrow, childLp);

                final TextView textView = new TextView(getActivity());
                textView.setText(R.string.tutorial_next_balloon);
                textView.setTextColor(0xFFFFFFFF);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundColor(0xFF9ECA5B);
                int textHeight = Math.round(50.0f * getResources().getDisplayMetrics().density);
                final LinearLayout.LayoutParams textLp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, textHeight);
                translation2View.addView(textView, textLp);

                final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                        translation2View,
                        PropertyValuesHolder.ofFloat("alpha", 0, 1.0f),
                        PropertyValuesHolder.ofFloat(
                                "translationY",
                                0,
                                40.0f * getResources().getDisplayMetrics().density)
                );
                animator.setDuration(ANIMATION_DURATION);
                animator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The same hand-off as the first balloon: -40dp of margin plus 40dp of
                        // translation equals the final margin of 0.
                        translation2View.setTranslationY(0);
                        final RelativeLayout.LayoutParams lp =
                                (RelativeLayout.LayoutParams) translation2View.getLayoutParams();
                        lp.topMargin = 0;
                        translation2View.setLayoutParams(lp);

                        showNextPhase();
                    }
                });
                animator.start();
                break;
            }

            case FINISH: {
                // Sets the manager's state before the fragment is replaced. This is the only place
                // in the file that touches that shared state.
                TutorialV2Manager.sharedInstance().setState(TutorialV2Manager.State.REGISTRATION);

                // Replaces whatever is in R.id.container, normally this fragment, and tags
                // RegisterFragment with its class name. The fade resources animate the swap.
                final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.replace(R.id.container, RegisterFragment.newInstance(),
                        RegisterFragment.class.getName());
                transaction.commit();

                break;
            }
        }
    }

    /**
     * Fades titles out while sliding them left by the container's width, then runs the callback
     * when the animation ends. A null callback is allowed and skipped.
     */
    private void hideTitles(final Runnable runnable) {
        final float offsetX = -titleContainer.getWidth();
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                titles,
                PropertyValuesHolder.ofFloat("alpha", 1.0f, 0),
                PropertyValuesHolder.ofFloat("translationX", 0, offsetX));
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        animator.start();
    }

    /**
     * The reverse of hideTitles: titles start one container width to the right, transparent, and
     * slide back to zero translation while fading in. The callback runs at the end and may be
     * null.
     */
    private void showTitles(final Runnable runnable) {
        final float offsetX = titleContainer.getWidth();
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                titles,
                PropertyValuesHolder.ofFloat("alpha", 0, 1.0f),
                PropertyValuesHolder.ofFloat("translationX", offsetX, 0));
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        animator.start();
    }

}
