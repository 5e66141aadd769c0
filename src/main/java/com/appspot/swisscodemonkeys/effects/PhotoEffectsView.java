/*
 * Builds the photo-effects screen by inflating the main layout into this frame and wiring its
 * buttons, effect gallery, title switchers and the confirm and edit panels to a presenter. User
 * events go to the PhotoEffectsPresenter given to setPresenter, or to an EditEffectMode for the
 * prev, next and delete buttons. The presenter calls back into the public methods to set titles,
 * enable undo and redo, and run transitions. During transitions two stacked image views hold the
 * before and after bitmaps, and each transition ends by hiding a view or running a supplied
 * Runnable. Several Animation objects are shared, so their listeners are replaced on each use. The
 * click handlers use mPresenter without a null check, so setPresenter must come before any user
 * input.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.appspot.swisscodemonkeys.image.effects.ImageEffects.EffectParameter;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

public class PhotoEffectsView extends FrameLayout {

	/**
	 * topImage shows the current result; bottomImage sits beneath it and holds the other bitmap
	 * only while a transition runs.
	 */
	private ImageView topImage;
	private ImageView bottomImage;
	private Button undo;
	private Button redo;
	/**
	 * topTitle is the large white heading and title is the smaller subtitle under it; both fade
	 * between texts.
	 */
	private TextSwitcher topTitle;
	private TextSwitcher title;
	private Gallery effectGallery;
	private Spinner mEffectSpinner;
	private View confirm;
	private Animation moveOutAnimation;
	private Animation fadeInAnimation;
	private Animation undoAnimation;
	private Animation activityPrev;
	private Animation menuMoveIn;
	private Animation menuMoveOut;
	View menuAddEffect;
	View menuSelectEffect;
	View menuEditEffect;
	View editEffect;
	/**
	 * Exposed animations: editMenuFadeOutAnim hides the edit panel when it ends, while
	 * bottomFadeOutAnim has no listener of its own.
	 */
	protected Animation activityNext;
	public Animation bottomFadeOutAnim;
	public Animation editMenuFadeOutAnim;
	public Animation editMenuFadeInAnim;
	/**
	 * Stays null until setEditPresenter is called, and edit-panel clicks are ignored while it is
	 * null.
	 */
	private EditEffectMode editPresenter;
	private PhotoEffectsPresenter mPresenter;

	
	public PhotoEffectsView(Context context) {
		super(context);

		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main, this, true);

		topImage = (ImageView) findViewById(R.id.topImage);
		bottomImage = (ImageView) findViewById(R.id.bottomImage);

		menuAddEffect = findViewById(R.id.menu_add_effect);
		menuEditEffect = findViewById(R.id.menu_edit_effect);
		menuSelectEffect = findViewById(R.id.menu_select_effect);

		// The listeners set here read editEffect and bottomImage only when an animation ends, so
		// loading them before setupEditEffect runs is fine.
		setupAnimations();
	
		mEffectSpinner = (Spinner) findViewById(R.id.effects);

		setupTitleSwitcher();
		setupConfirm();

		setupEditEffect();
		
		topImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		effectGallery = (Gallery) findViewById(R.id.effectGallery);
		
		effectGallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Clicks and selections both pass only the gallery position, and the presenter
				// maps it to an effect.
				mPresenter.onGalleryItemClicked(position);
			}
		});
				
		/* We get called every time a gallery item is selected. */
		effectGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mPresenter.onGalleryItemSelected(position);				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the subtitle when the gallery loses its selection.
				title.setText("");
			}			
		});

		setupUndoHandling();
		
	}

	
	/**
	 * Also wires the edit-mode switch button, using a listener supplied by the presenter instead
	 * of one built here.
	 */
	public void setPresenter(PhotoEffectsPresenter presenter) {
		mPresenter = presenter;
		
		Button switchEditMode = (Button) findViewById(R.id.switchEditMode);
		switchEditMode.setOnClickListener(presenter.getSwitchEditModeListener());
	}
	
	
	public void animationPrevActivity() {
		startAnimation(activityPrev);		
	}

	public void animationNextActivity() {
		startAnimation(activityNext);		
	}

	private void setupAnimations() {
		editMenuFadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.edit_menu_fade_in);
		editMenuFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.edit_menu_fade_out);
		// A view animation only changes how the view is drawn, so the panel has to be set to GONE
		// explicitly when the fade-out finishes.
		editMenuFadeOutAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				editEffect.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
		});
		// This loads the same resource as editMenuFadeOutAnim but as a separate instance, so
		// fading the bottom image never triggers the listener that hides the edit panel.
		bottomFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.edit_menu_fade_out);
		moveOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.move_out);
		fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		undoAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.undo);		
		menuMoveIn = AnimationUtils.loadAnimation(getContext(), R.anim.menu_move_up);
		menuMoveOut = AnimationUtils.loadAnimation(getContext(), R.anim.menu_move_down);
		activityNext = AnimationUtils.loadAnimation(getContext(), R.anim.activity_next);
		activityPrev = AnimationUtils.loadAnimation(getContext(), R.anim.activity_prev);
		// Removes the slid-out bottom image from the layout once the select transition has moved
		// it away.
		moveOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomImage.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
	}

	private void setupConfirm() {
		confirm = findViewById(R.id.confirm);
		Button ok = (Button) confirm.findViewById(R.id.buttonOk);
		Button cancel = (Button) confirm.findViewById(R.id.buttonCancel);		
		
		ok.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				mPresenter.onConfirmClicked();		
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				mPresenter.onCancelAction();
			}
		});
		
		// The confirm panel starts hidden until enterConfirmMode shows it.
		confirm.setVisibility(View.GONE);

	}

	private void setupEditEffect() {
		editEffect = findViewById(R.id.edit_effect);
	
		final ImageButton prev = (ImageButton) editEffect.findViewById(R.id.buttonLeft);
		final ImageButton next = (ImageButton) editEffect.findViewById(R.id.buttonRight);
		final ImageButton delete = (ImageButton) editEffect.findViewById(R.id.buttonDelete);

		// One listener serves all three buttons and tells them apart by comparing the clicked view
		// with the captured final locals.
		View.OnClickListener click = new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (editPresenter != null) {
					if (v == delete) {
						editPresenter.onDeleteClicked();
					} else if (v == prev) {
						editPresenter.onPrevClicked();
					} else if (v == next) {
						editPresenter.onNextClicked();
					}
				}
			}
		};

		prev.setOnClickListener(click);
		next.setOnClickListener(click);
		delete.setOnClickListener(click);
		
		editEffect.setVisibility(View.GONE);
	}

	private void setupTitleSwitcher() {
		title = (TextSwitcher) findViewById(R.id.effectTitle);
		
		// The factory supplies the two TextViews that the switcher alternates between when setText
		// is called.
		title.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				TextView t = new TextView(getContext());
				t.setGravity(Gravity.TOP | Gravity.CENTER);				
				t.setTextSize(17);
				return t;
			}
			
		});
		
		// The same fade-in and fade-out instances are shared by both switchers.
		Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		
		title.setInAnimation(in);
		title.setOutAnimation(out);
		
		topTitle = (TextSwitcher) findViewById(R.id.topTitle);
		
		topTitle.setFactory(new ViewSwitcher.ViewFactory() {
			
			@Override
			public View makeView() {
				TextView t = new TextView(getContext());
				t.setGravity(Gravity.TOP | Gravity.LEFT);
				t.setTextSize(21);
				t.setTextColor(Color.WHITE);
				return t;
			}
			
		});
		topTitle.setInAnimation(in);
		topTitle.setOutAnimation(out);
	}

	/**
	 * Called by the presenter to mirror whether its history has steps to undo or redo.
	 */
	public void updateUndoButtons(boolean hasUndo, boolean hasRedo) {
		undo.setEnabled(hasUndo);
		redo.setEnabled(hasRedo);
	}

	private void setupUndoHandling() {		
		undo = (Button) findViewById(R.id.undo);
		redo = (Button) findViewById(R.id.redo);

		redo.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				mPresenter.onRedo();
			}
		});

		undo.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				mPresenter.onUndo();
			}
		});

	}

	/**
	 * Shows the confirm panel with the effect's name and one seek bar per parameter, then slides
	 * the gallery, subtitle, add-effect menu and a visible edit panel out of view.
	 */
	public void enterConfirmMode(ImageEffect effectToAdd) {
		TextView text = (TextView) findViewById(R.id.effectText);
		text.setText(effectToAdd.getName());

		confirm.setVisibility(View.VISIBLE);

		ViewGroup v = (ViewGroup) findViewById(R.id.paramLayout);
		// Clears the seek bars left by any earlier effect so that repeated calls do not pile them
		// up.
		v.removeAllViews();

		for (final EffectParameter p : effectToAdd.getParameters()) {
			
			View param = inflate(getContext(), R.layout.param, null);
			final TextView name = (TextView)param.findViewById(R.id.paramName);
			final SeekBar seekBar = (SeekBar)param.findViewById(R.id.paramSeekBar);
			v.addView(param);
			
			name.setText(p.getName());
			// Each parameter is mapped linearly onto 0 to 1000 seek bar steps; with min 0, max 2
			// and value 0.5 the progress is 1000 * 0.5 / 2 = 250.
			final float diff = p.getMax() - p.getMin();
			seekBar.setMax(1000);
			seekBar.setProgress((int)(1000 * (p.getValue() - p.getMin()) / diff));
			// The listener is attached after the initial setProgress, so placing the thumb does
			// not write a rounded value back into the parameter.
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				// Each seek bar has its own flag, so a drag that changes nothing does not cause a
				// refresh.
				boolean dirty = false;
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// This reverses the mapping: progress 250 gives 250 / 1000 * 2 + 0 = 0.5,
					// which is written straight into the parameter.
					float value = progress / 1000.0f * diff + p.getMin();
					p.setValue(value);
					dirty = true;
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Thumbnails are rebuilt once when the drag ends rather than on every progress
					// step.
					if (dirty) {
						mPresenter.updateAllThumbnails();
						dirty = false;
					}
				}
			});
		}
		confirm.startAnimation(menuMoveIn);
		
		// Replaces any earlier listener on the shared slide-out animation so that, here, it hides
		// the menus that are sliding away.
		menuMoveOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				effectGallery.setVisibility(View.GONE);
				editEffect.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				menuAddEffect.setVisibility(View.GONE);
			}
		});

		effectGallery.startAnimation(menuMoveOut);
		// The edit panel is animated only if it is showing, but the listener sets it to GONE in
		// either case.
		if (editEffect.getVisibility() == View.VISIBLE) {
			editEffect.startAnimation(menuMoveOut);
		}
		title.startAnimation(menuMoveOut);
		menuAddEffect.startAnimation(menuMoveOut);
	}

	public void setSubTitle(String text) {
		title.setText(text);
	}

	public void setTopTitle(String text) {
		topTitle.setText(text);
	}

	public Spinner getEffectSpinner() {
		return mEffectSpinner;
	}

	public Gallery getGallery() {
		return effectGallery;
	}

	View getImageFrame() {
		return findViewById(R.id.ImageFrame);
	}

	/**
	 * For undo, the old bitmap on top plays the undo animation while the restored result fades in
	 * beneath it; at the end the top view is hidden and done runs.
	 */
	public void startUndoAnim(Bitmap oldEffect, Bitmap bitmapWithEffect, final Runnable done) {
		bottomImage.setImageBitmap(bitmapWithEffect);
		topImage.setImageBitmap(oldEffect);
		bottomImage.setVisibility(VISIBLE);
		topImage.setVisibility(VISIBLE);
		topImage.startAnimation(undoAnimation);
		bottomImage.startAnimation(editMenuFadeInAnim);
		// undoAnimation is shared, so each call swaps in a listener bound to its own done
		// callback.
		undoAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				topImage.setVisibility(GONE);
				done.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
	}

	/**
	 * For select, the old bitmap slides out underneath, and moveOutAnimation's listener hides it,
	 * while the new one fades in on top; done runs when the fade-in ends.
	 */
	public void startSelectAnim(Bitmap oldEffect, Bitmap bitmapWithEffect, final Runnable done) {
		bottomImage.setImageBitmap(oldEffect);
		topImage.setImageBitmap(bitmapWithEffect);
		bottomImage.setVisibility(View.VISIBLE);
		topImage.setVisibility(View.VISIBLE);
		bottomImage.startAnimation(moveOutAnimation);
		topImage.startAnimation(fadeInAnimation);
		// fadeInAnimation is shared with startAddEffectAnim, and the most recent call's listener
		// is the one that runs.
		fadeInAnimation.setAnimationListener(createOnEndCallback(done));
	}


	/**
	 * This works like startSelectAnim, but the bottom image fades out instead of sliding, and
	 * nothing here changes its visibility afterwards.
	 */
	public void startAddEffectAnim(Bitmap oldEffect, Bitmap bitmapWithEffect, final Runnable done) {
		bottomImage.setImageBitmap(oldEffect);
		topImage.setImageBitmap(bitmapWithEffect);
		bottomImage.setVisibility(View.VISIBLE);
		topImage.setVisibility(View.VISIBLE);
		topImage.startAnimation(fadeInAnimation);
		fadeInAnimation.setAnimationListener(createOnEndCallback(done));
		bottomImage.startAnimation(bottomFadeOutAnim);
	}

	/**
	 * Shows a result at once, with no transition.
	 */
	public void setEffect(Bitmap bitmapWithEffect) {
		topImage.setImageBitmap(bitmapWithEffect);
		topImage.setVisibility(VISIBLE);
	}
	
	/**
	 * Wraps a Runnable so that it runs only at the end of the animation.
	 */
	private AnimationListener createOnEndCallback(final Runnable done) {
		return new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				done.run();
			}
		};
	}


	/**
	 * INVISIBLE keeps the image views and select menu taking up space while the placeholder is
	 * shown, and the load button reaches image loading through the presenter's model.
	 */
	public void showNoImageView() {
		findViewById(R.id.no_image).setVisibility(View.VISIBLE);
		bottomImage.setVisibility(View.INVISIBLE);
		topImage.setVisibility(View.INVISIBLE);
		menuSelectEffect.setVisibility(View.INVISIBLE);
		Button loadImage = (Button) findViewById(R.id.buttonLoadImage);
		loadImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPresenter.getModel().getImageUtil().loadImageActivity();
			}
		});
	}


	/**
	 * Leaves only the top image showing, the same state every transition returns to.
	 */
	public void hideNoImageView() {
		View v = findViewById(R.id.no_image);
		v.setVisibility(View.GONE);
		bottomImage.setVisibility(View.GONE);
		topImage.setVisibility(View.VISIBLE);
	}


	/**
	 * Acts only while the confirm panel is showing, so a second call does not replay the slide.
	 */
	public void startMoveOutConfirmAnimation(final View fadeInMenu) {
		if (confirm.getVisibility() != View.GONE) {
			// The shared slide-out animation gets a new listener, so now it hides the confirm
			// panel instead of the menus hidden in enterConfirmMode.
			menuMoveOut.setAnimationListener(new AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					confirm.setVisibility(View.GONE);
				}
			});
			confirm.startAnimation(menuMoveOut);
			// The returning menu must be made visible before it slides in, or the animation would
			// not be seen.
			fadeInMenu.setVisibility(VISIBLE);
			fadeInMenu.startAnimation(menuMoveIn);
		}
	}


	public void startShowEffectGalleryAnimation() {
		// Skipped when the gallery is already showing, so the slide-in does not restart.
		if (effectGallery.getVisibility() != View.VISIBLE) {
			effectGallery.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			effectGallery.startAnimation(menuMoveIn);
			title.startAnimation(menuMoveIn);
		}
	}


	public void setEditPresenter(EditEffectMode editPresenter) {
		this.editPresenter = editPresenter;
	}
}
