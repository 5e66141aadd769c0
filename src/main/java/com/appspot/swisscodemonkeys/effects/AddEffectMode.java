package com.appspot.swisscodemonkeys.effects;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles interactions in "add effect" mode.
 */
public class AddEffectMode extends PhotoEffectsPresenter.EditModePresenter {
  /** Effects of the selected group. */
  protected EffectList effects;
  /** List with all effect groups. */
  private List<EffectListGroup> effectGroups;
  /** Spinner with effect groups. */
  private Spinner effectSpinner;
  /** Undo helper. */
  private UndoHelper undoHelper;
  /** Effect being added. */
  private ImageEffect effectToAdd;
  /** Flag indicating if a toast should occure when adding an effect. */
  private boolean showToast;

  /**
   * The groups must be built before the spinner, because the spinner's titles are read from
   * effectGroups.
   */
  public AddEffectMode(PhotoEffectsPresenter presenter) {
    super(presenter);
    undoHelper = presenter.getUndoHelper();
    setupEffectGroups();
    setupEffectSpinner();
  }

  @Override
  public void onGalleryItemClicked(int position) {
    // The gallery entry is copied so that later edits to the added effect never change the
    // template shown in the gallery. If the copy is null, nothing is added.
    effectToAdd = effects.getEffects().get(position).copyEffect();
    if (effectToAdd == null) {
      Log.w("", "无法克隆效果" + effects.getEffects().get(position).getName());
      return;
    }

    // This keeps the command's own toasts quiet. On accept, the confirm callback shows the single
    // "added" toast instead.
    showToast = false;
    addEffect(effectToAdd);

    // Confirm the added effect: on accept go back to the edit mode,
    // otherwise undo the action.
    presenter.confirmAction(effectToAdd, new Runnable() {
      public void run() {
        presenter.toast(view.getResources().getString(R.string.toastAdded) + " " + effectToAdd.getTitle());
        presenter.backToEditEffects();
      }
    }, new Runnable() {
      // Rejecting the effect reverts the add through the undo helper, so the effect leaves the
      // list again.
      public void run() {
        undoHelper.undo();
      }
    });

  }

  @Override
  public void onGalleryItemSelected(int position) {
    ImageEffect effect = effects.getEffects().get(position);
    view.setSubTitle(effect.getTitle());
  }

  @Override
  public boolean onBackKey() {
    presenter.backToEditEffects();
    return true;
  }

  @Override
  public void onSwitch() {
    view.getGallery().setAdapter(model.getImageAdapter());
    view.editEffect.setVisibility(View.GONE);
    effectSpinner.setVisibility(View.VISIBLE);

    // A position of -1 means the spinner has no selection, so the first group is used.
    int pos = effectSpinner.getSelectedItemPosition();
    if (pos == -1)
      pos = 0;
    selectEffectGroup(pos);
  }

  /**
   * Selects an effect group, instructs the adapter to use its effects.
   * 
   * @param position Position in the effectGroups list.
   */
  private void selectEffectGroup(int position) {
    // The position indexes effectGroups, which runs parallel to the spinner titles, so the two
    // lists must keep the same order.
    EffectListGroup group = effectGroups.get(position);
    effects = group.getEffects();
    
    model.getImageAdapter().setEffectList(effects);
    model.getImageAdapter().notifyDataSetChanged();
    // The gallery is reset to the first item, because the previous position may be past the end of
    // the new group.
    view.getGallery().setSelection(0);

    // This assumes every group has at least one effect; get(0) throws on an empty group.
    ImageEffect effect = effects.getEffects().get(0);
    view.setSubTitle(effect.getTitle());
  }

  /**
   * Adds an effect to the current list of effects as an undoable command.
   * 
   * @param effect Effect to apply.
   */
  private void addEffect(final ImageEffect effect) {
    final EffectList list = model.getList();
    undoHelper.run(new UndoHelper.Command() {
      // This holds the index the effect was appended at. For example, a list of 3 gives pos 3, so
      // undo removes exactly that slot.
      int pos;

      public void run() {
        pos = list.size();

        list.add(effect);

        view.setSubTitle(effect.getTitle());

        // Every preview depends on the effects before it, so all thumbnails are recomputed.
        presenter.updateAllThumbnails();

        if (showToast)
          presenter.toast(view.getResources().getString(R.string.toastAdded) + " " + effect.getTitle());
      }

      public void undo() {
        // If the list has shrunk below pos since run(), undo does nothing instead of throwing.
        if (pos < list.size()) {
          list.getEffects().remove(pos);
          view.setSubTitle("");
          presenter.updateAllThumbnails();
          if (showToast)
            presenter.toast(view.getResources().getString(R.string.toastRemoved) + " " + effect.getTitle());
        }

      }
    });

  }

  /**
   * Setups the group of effects.
   */
  private void setupEffectGroups() {
    // The order of the adds sets the spinner order and the index that selectEffectGroup receives.
    effectGroups = new ArrayList<EffectListGroup>();
    Resources res = view.getResources();
    effectGroups.add(new EffectListGroup(res.getString(R.string.effectsColor), model.getImageEffects()
        .createColorEffects(), model.getBitmapPool()));
    effectGroups.add(new EffectListGroup(res.getString(R.string.effectsTransform), model.getImageEffects()
        .createMirrorEffects(), model.getBitmapPool()));
    effectGroups.add(new EffectListGroup(res.getString(R.string.effectsBlur), model.getImageEffects()
        .createBlurEffects(), model.getBitmapPool()));
    effectGroups.add(new EffectListGroup(res.getString(R.string.effectsDecoration), model.getImageEffects()
        .createDecorationEffects(), model.getBitmapPool()));
  }

  /**
   * Setups the spinner used to select the group of effects to display.
   */
  private void setupEffectSpinner() {
    effectSpinner = view.getEffectSpinner();
    ArrayList<String> effectTitles = new ArrayList<String>();

    for (EffectListGroup group : effectGroups) {
      effectTitles.add(group.getName());
    }

    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner, effectTitles);
    effectSpinner.setAdapter(arrayAdapter);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapter, View itemView, int position, long id) {
        selectEffectGroup(position);
      }

      public void onNothingSelected(AdapterView<?> adapter) {
      }
    });
  }
}
