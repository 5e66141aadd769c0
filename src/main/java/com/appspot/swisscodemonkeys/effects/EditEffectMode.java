/*
 * Runs the mode where the user reorders, deletes or opens the effects already in the model's list.
 * The gallery uses the effect list adapter, so gallery position 0 is the original, positions 1 to
 * n are list indexes 0 to n-1, and position n+1 is the add button. Every button handler subtracts
 * one from the gallery position before touching the list. Each delete or move runs through the
 * presenter's UndoHelper as a command that refreshes the thumbnails both when run and when undone.
 */
package com.appspot.swisscodemonkeys.effects;

import android.view.View;

import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects.ImageEffect;

/**
 * Handles interaction in "edit effect" mode.
 */
public class EditEffectMode extends PhotoEffectsPresenter.EditModePresenter {
	boolean editEffectOptionsVisible = false;

	/**
	 * Registers this mode with the view so the view can route the delete, previous and next
	 * buttons here.
	 */
	public EditEffectMode(PhotoEffectsPresenter presenter) {
		super(presenter);
		view.setEditPresenter(this);
	}

	public void onGalleryItemClicked(int position) {
		final EffectList list = model.getList();
		// With 3 effects, position 4 or higher is the add button and switches to add-effect mode.
		if (position >= list.getEffects().size() + 1) {
			presenter.setupAddEffects();
		} else if (position > 0) {
			view.editEffect.setVisibility(View.VISIBLE);
			view.editEffect.startAnimation(view.editMenuFadeInAnim);
		} else if (view.editEffect.getVisibility() == View.VISIBLE) {
			view.editEffect.startAnimation(view.editMenuFadeOutAnim);
		}
	}

	public void onGalleryItemSelected(int position) {
		updateSubTitle(position);
		view.editEffect.setVisibility(View.GONE);
	}

	private void updateSubTitle(int position) {
		EffectList list = model.getList();
		if (position == 0) {
			view.setSubTitle(view.getResources().getString(R.string.original));
		} else if (position >= list.getEffects().size() + 1) {
			view.setSubTitle(view.getResources().getString(R.string.addEffect));
		} else if (position > 0){
			ImageEffect effect = list.getEffects().get(position - 1);
			view.setSubTitle(effect.getTitle());
		} else {
			view.setSubTitle("");
		}
	}

	public boolean onBackKey() {
		presenter.backToSelectEffects();
		return true;
	}

	public void onSwitch() {
		// Swaps the gallery back to the effect list adapter and hides the group spinner that add
		// mode shows.
		view.getGallery().setAdapter(model.getEffectListAdapter());
		view.getEffectSpinner().setVisibility(View.GONE);
	}

	public void onDeleteClicked() {
		// Gallery position 2 deletes list index 1. Deleting from the original or the add button
		// gives an index that deleteFilter rejects.
		deleteFilter(view.getGallery().getSelectedItemPosition() - 1);
		view.editEffect.startAnimation(view.editMenuFadeOutAnim);
	}

	public void onPrevClicked() {
		moveFilter(view.getGallery().getSelectedItemPosition() - 1, false);
		view.editEffect.startAnimation(view.editMenuFadeOutAnim);
	}

	public void onNextClicked() {
		int selectedEffect = view.getGallery().getSelectedItemPosition();
		moveFilter(selectedEffect - 1, true);
		view.editEffect.startAnimation(view.editMenuFadeOutAnim);
	}

	/**
	 * Deletes a filter from the list of effects and updates the effect
	 * previews.
	 * 
	 * @param position Position to delete.
	 */
	protected void deleteFilter(final int position) {
		// The bounds check runs before the command is created, so an invalid index never enters
		// the undo history.
		final EffectList list = model.getList();
		if (position < 0 || position >= list.getEffects().size())
			return;

		final ImageEffect effect = list.getEffects().get(position);
		presenter.getUndoHelper().run(new UndoHelper.Command() {
			public void run() {
				list.getEffects().remove(position);
				presenter.updateAllThumbnails();
				updateSubTitle(view.getGallery().getSelectedItemPosition());
			}

			public void undo() {
				// Undo puts the same effect object back at the index it was removed from.
				list.getEffects().add(position, effect);
				presenter.updateAllThumbnails();
				updateSubTitle(view.getGallery().getSelectedItemPosition());
			}
		});

	}

	/**
	 * Moves an effect one step to the left or to the right and updates the
	 * effect previews.
	 * 
	 * @param position Effect to move.
	 * @param toTheRight When true, moves it to the right, when false, to the
	 *        left.
	 */
	protected void moveFilter(final int position, final boolean toTheRight) {
		final EffectList list = model.getList();
		// The last effect cannot move right, and with index 0 it cannot move left. A left move
		// from the original gives -1 and is also stopped.
		if (toTheRight && position >= list.getEffects().size() - 1)
			return;
		if (!toTheRight && position <= 0)
			return;

		// A right move of index 1 in a 3-item list removes it and reinserts it at 2, sets undoPos
		// to 2 and selects gallery position 3. Undo removes index 2, puts it back at 1 and selects
		// gallery position 2.
		presenter.getUndoHelper().run(new UndoHelper.Command() {
			int undoPos;

			public void run() {
				// Bounds are checked again when the command runs, because the list may have
				// changed since moveFilter checked them; then only the thumbnails are refreshed.
				if (position < 0 || position >= list.getEffects().size()) {
					presenter.updateAllThumbnails();
					return;
				}

				ImageEffect effect = list.getEffects().remove(position);
				if (toTheRight) {
					undoPos = position + 1;
					list.getEffects().add(undoPos, effect);
				} else {
					undoPos = position - 1;
					list.getEffects().add(undoPos, effect);
				}
				presenter.updateAllThumbnails();
				// Adding one turns the list index into the gallery position, so the moved effect
				// stays selected.
				view.getGallery().setSelection(undoPos + 1, true);
			}

			public void undo() {
				// Avoid crashing if the undo happens in the wrong state
				if (undoPos < 0 || undoPos >= list.getEffects().size()) {
					presenter.updateAllThumbnails();
					return;
				}

				ImageEffect effect = list.getEffects().remove(undoPos);
				list.getEffects().add(position, effect);
				presenter.updateAllThumbnails();
				view.getGallery().setSelection(position + 1, true);
			}
		});

	}

}
