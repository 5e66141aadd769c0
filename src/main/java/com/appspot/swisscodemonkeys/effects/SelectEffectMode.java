/*
 * Shows the favorite effects in the gallery and, on a click, replaces the model's working effect
 * list with copies of the chosen favorite. The favorites group is built once in the constructor
 * from the model's effects and bitmap pool. onSwitch installs that group in the shared image
 * adapter and hides the edit control. onGalleryItemSelected only updates the subtitle.
 */
package com.appspot.swisscodemonkeys.effects;

import android.util.Log;
import android.view.View;

import com.appspot.swisscodemonkeys.image.effects.EffectList;
import com.appspot.swisscodemonkeys.image.effects.ImageEffects;

public class SelectEffectMode extends PhotoEffectsPresenter.EditModePresenter {

    private EffectListGroup favoriteEffects;

    public SelectEffectMode( PhotoEffectsPresenter presenter) {
        super(presenter);
        favoriteEffects = new EffectListGroup(
                view.getResources().getString(R.string.favorites),
                DefaultEffects.createFavorites(model.getImageEffects()),
                model.getBitmapPool());
    }

    @Override
    public void onGalleryItemClicked(final int pos) {
        // Gallery positions index the favorites group's inner list, the same list that onSwitch
        // hands to the adapter.
        ImageEffects.ImageEffect effect = favoriteEffects.getEffects().getEffects().get(pos);

        EffectList list = model.getList();
        // A group entry is expanded: every member is copied into the working list, so later edits
        // never change the stored favorite.
        if(effect instanceof EffectList) {
            // 克隆选择组里的所有效果
            list.clear();
            for (ImageEffects.ImageEffect e : ((EffectList) effect).getEffects()) {
                list.add(e.copyEffect());
            }
        } else {
            ImageEffects.ImageEffect copy = effect.copyEffect();
            // A failed copy returns before clear(), so the current working list stays as it was.
            if(copy == null) {
                Log.w("", "无法克隆效果"+effect.getName());
                return;
            }
            list.clear();
            list.add(copy);
        }
        view.setTopTitle(effect.getTitle());
        view.setSubTitle(effect.getTitle());

        // Thumbnails are rebuilt after the list changes so they show the new effect chain.
        presenter.updateAllThumbnails();
    }

    @Override
    public void onGalleryItemSelected(int pos) {
        ImageEffects.ImageEffect effect = favoriteEffects.getEffects().getEffects().get(pos);
        view.setSubTitle(effect.getTitle());
    }

    @Override
    public boolean onBackKey() {
        return false;
    }
    @Override
    public void onSwitch() {
        ImageAdapter adapter = model.getImageAdapter();
        view.getGallery().setAdapter(adapter);
        view.editEffect.setVisibility(View.GONE);
        adapter.setEffectList(favoriteEffects.getEffects());
        adapter.notifyDataSetChanged();
    }

}
