/*
 * Drives the photo editor: it loads images into the model, reapplies the effect list after each
 * change, switches among select, add and edit modes, and renders a full-size result in the
 * background. Each mode is an EditModePresenter, and gallery events and the back key go to
 * whichever one modeController points to. initialize must run before initializeUI or any mode
 * switch, because it creates the three mode objects. After a change to the effect list,
 * updateAllThumbnails recomputes the preview from the original and picks an animation from the
 * current mode and the undo and enter flags. A confirmation step stores OK and cancel callbacks
 * that each run once, when the user answers.
 */
package com.appspot.swisscodemonkeys.effects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cmn.Callable1;

import com.appspot.swisscodemonkeys.image.ImageUtil;
import com.appspot.swisscodemonkeys.image.effects.BitmapPool;
import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects;

/**
 * This is where most actions of the photo editor are performed.
 * 
 */
public class PhotoEffectsPresenter {
    /**
     * Subclasses capture the presenter's view and model in this constructor, so they must be built
     * after the presenter's own constructor has set them, as initialize does.
     */
    public abstract static class EditModePresenter {
        protected PhotoEffectsPresenter presenter;
        protected final PhotoEffectsView view;
        protected final PhotoEffectsModel model;
        
        public EditModePresenter(PhotoEffectsPresenter presenter) {
            this.presenter = presenter;
            this.view = presenter.getView();
            this.model = presenter.getModel();
        }

        public abstract void onGalleryItemClicked(int position);
        
        public abstract void onGalleryItemSelected(int position);
        
        /**
         * Its result is returned unchanged by the presenter's onBackKey when no confirmation is
         * open.
         */
        public abstract boolean onBackKey();
        
        /**
         * Called when switching to this mode.
         */
        public abstract void onSwitch();
    }
    
    
    /** Maximum size of images loaded from disk. */
    private static final int MAX_LOADING_SIZE = 1024;
    
    protected final PhotoEffectsView view;
    protected final PhotoEffectsModel model;
    private final ImageEffects imageEffects;
    private final BitmapPool bitmapPool;
    /**
     * True until a bitmap is loaded or a mode's UI is set up. It gates thumbnail updates, final
     * rendering, preference loading and the menu enable state.
     */
    protected boolean noImageLoaded = true;
    
    public PhotoEffectsPresenter(PhotoEffectsView view, 
            PhotoEffectsModel model) {
        this.view = view;
        this.model = model;
        imageEffects = model.getImageEffects();
        bitmapPool = model.getBitmapPool();
        // Built last: its overrides call updateUndoButtons, which reads view.
        undoHelper = createUndoHelper();
    }

    
    /**
     * Get the UI model. 
     */
    public PhotoEffectsModel getModel() {
        return model;
    }
    
    
    public PhotoEffectsView getView() {
        return view;
    }

    
    /**
     * Loads an image from disk
     * @param uriString the URI to the image file
     */
    public void loadImage(String uriString) {
        // If loading yields null, the current image and the model stay unchanged.
        Bitmap bitmap = model.getImageUtil().loadBitmap(Uri.parse(uriString), MAX_LOADING_SIZE);
        if (bitmap!=null) {
            model.setCurrentImage(uriString);
            loadBitmap(bitmap);
            Log.i("loaded ", "img " + model.getCurrentImage());
            bitmap.recycle();
        }
    }


    private void loadBitmap(Bitmap bitmap) {
        View imageFrame = view.getImageFrame();
        int canvasWidth = imageFrame.getWidth();
        int canvasHeight = imageFrame.getHeight();
        // A width or height of 0 means the frame has not been laid out yet.
        if (canvasWidth!=0 && canvasHeight!=0) {
            model.setOriginal(imageEffects.fitInRectangle(bitmap, canvasWidth, canvasHeight));
        } else {
            // Canvas size is not known yet, so guess a size from the display.
            int maxWidth = Math.min(480, view.getResources().getDisplayMetrics().widthPixels);
            // A 1080x1920 display gives 480 by min(400, 960) = 400. A 320x480 display gives 320 by
            // 240.
            int maxHeight = Math.min(400, (view.getResources().getDisplayMetrics().heightPixels)/2);
            model.setOriginal(imageEffects.fitInRectangle(bitmap, maxWidth, maxHeight));
        }

        // Only when no effect result exists yet, a black pool bitmap obtained for the original
        // stands in for it. That gives updateAllThumbnails a previous result to copy as the start
        // of the first animation.
        if (model.getBitmapWithEffect()==null) {
            BitmapPool.BitmapCanvas bc = bitmapPool.getBitmap(model.getOriginal());
            bc.canvas.drawColor(Color.BLACK);
            model.setBitmapWithEffect(bc.bitmap);
        }
        noImageLoaded = false;
    }

    /**
     * Update all thumbnails and bitmapWithEffect according to the
     * current effect list.
     * This has to be called after any changes to the effect list.
     */
    void updateAllThumbnails() {
        // Before an image is loaded there is no original to apply effects to.
        if (!noImageLoaded) {
            Bitmap old = null;
            if (model.getBitmapWithEffect()!=null) {
                // Copy of the previous result, used as the start of the animation.
                old = bitmapPool.getBitmapCopy(model.getBitmapWithEffect()).bitmap;
            }
            EffectList currentEffectList = model.getList();
            // Effects are always reapplied to the untouched original, never stacked on the
            // previous result. The false flag contrasts with true in the final full-size render.
            Bitmap bitmap = currentEffectList.applyEffect(model.getOriginal(),false);
            model.setBitmapWithEffect(bitmap);
            // Edit mode shows one gallery entry per effect in the list. Select mode shows the
            // original thumbnail, and the other modes show the effect thumbnail.
            if (modeController == modeEditEffects ) {
                model.getEffectListAdapter().setEffects(currentEffectList);
                model.getEffectListAdapter().notifyDataSetChanged();
            } else {
                ImageAdapter adapter = model.getImageAdapter();
                adapter.setEffectThumb(modeController == modeSelectEffects ? model.getOriginalThumb() : model.getEffectThumb());
                // TODO set effect name here
                adapter.notifyDataSetChanged();
            }
            float scale = Resources.getSystem().getDisplayMetrics().density;
            int size = (int) (PhotoEffectsModel.THUMB_SIZE*scale);
            view.getGallery().setMinimumHeight(size);
            view.getGallery().setMinimumWidth(size);
            
            // The copy lives until the animation ends, and runAfterAnim then returns it to the
            // pool. When no animation plays, that runnable runs at once.
            final Bitmap previous = old;
            Runnable runAfterAnim = new Runnable() {
                @Override
                public void run() {
                    if (previous!=null) {
                        bitmapPool.freeBitmap(previous);
                    }
                }
            };
            
            // Select mode always animates. In add mode an undo plays the undo animation, and a new
            // command plays the add animation, except for the first update after setupAddEffects,
            // where enterAddEffects is still true and the result is shown directly.
            if (modeController == modeSelectEffects) {
                view.startSelectAnim(old, model.getBitmapWithEffect(), runAfterAnim);
            } else if (modeController==modeAddEffects && undoAnim) {
                view.startUndoAnim(old, model.getBitmapWithEffect(), runAfterAnim);
            } else if (modeController==modeAddEffects && !undoAnim && !enterAddEffects) {
                view.startAddEffectAnim(old, model.getBitmapWithEffect(), runAfterAnim);
            } else {
                view.setEffect(model.getBitmapWithEffect());
                runAfterAnim.run();
            }
            // Cleared here, so only the first update after entering add mode skips the animation.
            enterAddEffects = false;
        }
    }


    /**
     * When assigning a new mode, this must be called so the new mode
     * sets up all its UI elements, input handlers etc.
     */
    private void setupUI() {
        // Setting up a mode implies an image is shown, so the menu enabled by updateMenu below
        // sees the image as loaded.
        noImageLoaded = false;
        updateMenu();
        updateUndoButtons();
        
        view.hideNoImageView();
        // Reset on every setup. confirmAction sets it to false while a confirmation is open.
        showToast = true;

        // The add-effect menu slides out in add mode and the edit menu in every other mode, before
        // the visibilities below leave only the current mode's menu shown.
        View hideView;
        if(modeController==modeAddEffects) {
            hideView = view.menuAddEffect;
        } else {
            hideView = view.menuEditEffect;
        }
        // Do some room for effect gallery
        view.startMoveOutConfirmAnimation(hideView);
        view.startShowEffectGalleryAnimation();
        view.menuSelectEffect.setVisibility(modeController==modeSelectEffects?View.VISIBLE:View.GONE);
        view.menuEditEffect.setVisibility(modeController==modeEditEffects?View.VISIBLE:View.GONE);
        view.menuAddEffect.setVisibility(modeController==modeAddEffects?View.VISIBLE:View.GONE);
        // Runs before the selection is restored and before updateAllThumbnails, so what the mode
        // sets up is in place for both.
        modeController.onSwitch();
        // Restores the position saved by confirmAction only while it is inside the current
        // adapter: a saved 5 with 4 items is skipped.
        if (selectedEffect!=-1 && selectedEffect < view.getGallery().getAdapter().getCount()) {
            view.getGallery().setSelection(selectedEffect);
        }
        
        updateAllThumbnails();
    }
    
    
    /**
     * Output is rendered off the UI thread, and the callback receives it in onPostExecute on the
     * UI thread, or null on failure. Without a loaded image and a URI the method only logs, and
     * the callback is never called.
     */
    public void generateFinalImage(final SharedPreferences prefs, final Callable1<Bitmap> callback) {
        if (!noImageLoaded && model.getCurrentImage().length()!=0) { 
            final String size = prefs.getString(view.getResources().getString(R.string.size), "medium");
            // "small" maps to 480 and "large" to 800. Any other value, including the "medium"
            // default, keeps 640.
            int fitSize = 640 ;
            if (size.equals("small")) {
                fitSize = 480;
            } else if (size.equals("large")) {
                fitSize = 800;
            }
            final int targetSize = fitSize;
            
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void,Void,Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    try {
                        Log.i("", "before mem kb " + Runtime.getRuntime().freeMemory()/1024 + " " + Runtime.getRuntime().totalMemory()/1024);
                        // Empties the pool and both adapters before the full-size load to make
                        // room for it. This runs on the background thread.
                        clearMemory();
                        System.gc();
                        
                        Log.i("", "gc mem kb " + Runtime.getRuntime().freeMemory()/1024 + " " + Runtime.getRuntime().totalMemory()/1024);
                        
                        // Reloads from the URI instead of using the preview original, which was
                        // fitted to the screen.
                        Bitmap bitmapWithEffect = model.getImageUtil().loadBitmap(
                                Uri.parse(model.getCurrentImage()), MAX_LOADING_SIZE);
                        if (bitmapWithEffect == null) {
                            return null;
                        }
                        Bitmap fittedImage = imageEffects.fitInSquare(bitmapWithEffect, targetSize);
                        bitmapWithEffect.recycle();
                        System.gc();
                        bitmapPool.clearStats();
                        // The true flag marks the final render, unlike the preview pass in
                        // updateAllThumbnails.
                        bitmapWithEffect = model.getList().applyEffect(fittedImage, true);
                        bitmapPool.showStats();
                        clearMemory();
                        Log.i("", "after mem kb " + Runtime.getRuntime().freeMemory()/1024 + " " + Runtime.getRuntime().totalMemory()/1024);
                        return bitmapWithEffect;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // TODO toast
                        clearMemory();
                        System.gc();
                    }
                    
                    return null;
                }
                
                @Override
                protected void onPostExecute(Bitmap result) {
                    callback.call(result);
                }
            };
            task.execute();
            
        } else {
            Log.w("", " no image loaded");
            // TODO toast
        }
    }

    
    /**
     * Null until initializeUI or a setup method assigns it. The gallery handlers call it without a
     * null check.
     */
    private EditModePresenter modeController;
    
    public void onGalleryItemClicked(int position) {
        modeController.onGalleryItemClicked(position);
    }

    
    public void onGalleryItemSelected(int position) {
        modeController.onGalleryItemSelected(position);
    }
    

    
    private EditModePresenter modeSelectEffects;
    private EditModePresenter modeAddEffects;
    private EditModePresenter modeEditEffects;
    /**
     * Set by setupAddEffects and cleared at the end of updateAllThumbnails.
     */
    private boolean enterAddEffects;
    private Runnable runAfterOk;
    private Runnable runAfterCancel;
    /** Stores the last selected effect before a confirmation dialog,
     * or -1 if nothing was selected. */
    private int selectedEffect;
    private boolean showToast;
    /**
     * The undo helper sets it to true on undo and to false on run; redo leaves it as it was. It
     * selects the undo animation in add mode.
     */
    private boolean undoAnim;
    protected boolean isConfirmVisible = false;
    
    
    public boolean onBackKey() {
        // While a confirmation is open, back cancels it instead of reaching the mode.
        if (isConfirmVisible) {
            onCancelAction();
            return true;
        } else if (modeController!=null) {
            return modeController.onBackKey();
        }

        return false;
    }


    public void clearMemory() {
        model.getBitmapPool().clear();
        model.getImageAdapter().clear();
        model.getEffectListAdapter().clear();
    }


    public void gotoNoImageMode() {
        noImageLoaded = true;
        view.showNoImageView();
    }


    public void setupAddEffects() {
        modeController = modeAddEffects;
        enterAddEffects = true;
        setupUI();
        view.animationNextActivity();
    }

    public void setupEditEffects() {
        modeController = modeEditEffects;
        setupUI();
        view.animationNextActivity();
    }


    public void backToEditEffects() {
        modeController = modeEditEffects;
        setupUI();
        // Selects position list.size(), one past the last effect's index.
        view.getGallery().setSelection(model.getList().size(), false);
        view.animationPrevActivity();
    }


    public void backToSelectEffects() {
        modeController = modeSelectEffects;
        setupUI();
        view.animationPrevActivity();
    }

    
    public View.OnClickListener getSwitchEditModeListener() {        
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupEditEffects();
            }};
    }


    /**
     * Creating the modes here is what makes the mode switches and initializeUI usable. Before this
     * they would assign null.
     */
    public void initialize(Intent intent) {
        modeAddEffects = new AddEffectMode(this);
        modeSelectEffects = new SelectEffectMode(this);
        modeEditEffects = new EditEffectMode(this);

        noImageLoaded = true;
        model.setCurrentImage("");
        String action = intent.getAction();
        // Only send and view intents are read for an image. Any other action leaves the editor
        // with no image and an empty URI.
        if (action != null && (action.equals(Intent.ACTION_SEND) || action .equals(Intent.ACTION_VIEW))) {
            ImageUtil.ImageInfo imageInfo = model.getImageUtil().getImageFromIntentParameters(intent);
            if (imageInfo != null) {
                loadBitmap(imageInfo.bitmap);
                model.setCurrentImage(imageInfo.filename);
            }
        }
    }


    public void initializeUI() {
        // Even without an image, select mode becomes current, so later calls have a controller.
        if (noImageLoaded) {
            modeController = modeSelectEffects;
            gotoNoImageMode();
        } else {
            if (modeController==null) {
                modeController = modeSelectEffects;
            }
            setupUI();
        }
    }


    void confirmAction(ImageEffects.ImageEffect effect, Runnable runnableOk, Runnable runnableCancel) {
        this.runAfterOk = runnableOk;
        this.runAfterCancel = runnableCancel;
        // Saves the gallery position so the setupUI that follows a cancel can restore it.
        selectedEffect = view.getGallery().getSelectedItemPosition();
        showToast = false;
        isConfirmVisible = true;
        view.enterConfirmMode(effect);
    }


    void onCancelAction() {
        isConfirmVisible = false;
        // Each callback runs at most once and is cleared after use. Unlike onConfirmClicked,
        // cancel also rebuilds the current mode's UI.
        if (runAfterCancel!=null) {
            runAfterCancel.run();
            runAfterCancel = null;
        }
        setupUI();
    }


    /**
     * Called when the confirmation OK button was pressed.
     */
    public void onConfirmClicked() {
        isConfirmVisible = false;
        if (runAfterOk!=null) {
            runAfterOk.run();
            runAfterOk = null;
        }
    }


    void loadEffectFromPrefs(String fx) {
        try {
            // Replaces the contents in place rather than the list object, since the model and the
            // effect list adapter hold this same EffectList. An IllegalArgumentException thrown
            // while loading leaves the list untouched and is only logged.
            EffectList effect = (EffectList) new ImageEffectLoader().loadEffect(model.getImageEffects(), fx);
            model.getList().clear();
            model.getList().addAll(effect.getEffects());
        } catch (IllegalArgumentException e) {
            Log.w("loading err", e.toString());
        }
    }


    public boolean canLoadPrefs() {
        // Preferences may be loaded only while no image is present, so a stored effect never
        // overwrites work on a loaded image.
        return model.getCurrentImage().length()==0 && noImageLoaded;
    }


    /**
     * Encodes the current effect to a String
     */
    String saveEffect() {
        return new ImageEffectLoader().saveEffectString(imageEffects, model.getList());
    }
    
    
    private UndoHelper createUndoHelper() {
        // The overrides keep undoAnim and the undo buttons in step with every command. A run marks
        // a forward change and an undo a reverse one, which updateAllThumbnails reads to choose
        // the animation.
        return new UndoHelper() {
            @Override
            public void redo() {
                super.redo();
                updateUndoButtons();
            }
            
            @Override
            public void run(Command cmd) {
                undoAnim = false;
                super.run(cmd);
                updateUndoButtons();
            }
            
            @Override
            public void undo() {
                undoAnim = true;
                super.undo();
                updateUndoButtons();
            }
        };
    }

    protected void updateUndoButtons() {
        // Buttons are enabled from the helper's current undo and redo availability.
        view.updateUndoButtons(undoHelper.hasUndo(), undoHelper.hasRedo());
    }
    
    public void onRedo() {
        undoHelper.redo();
        updateUndoButtons();
    }


    public void onUndo() {
        undoHelper.undo();
        updateUndoButtons();
    }

    
    private final UndoHelper undoHelper;
    private Callable1<Boolean> menuEnableCallback;


    /** Get the helper for undo/redo functionality. */
    public UndoHelper getUndoHelper() {
        return undoHelper;
    }


    public void toast(String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }


    public void setMenuEnablerCallback(Callable1<Boolean> callback) {
        this.menuEnableCallback = callback;
        // Reports the current state at once, so a late-registered menu is not left out of date.
        updateMenu();
    }


    private void updateMenu() {
        if (menuEnableCallback!=null) {
            // The menu is enabled exactly when an image is loaded.
            menuEnableCallback.call(!noImageLoaded);
        }
    }
}
