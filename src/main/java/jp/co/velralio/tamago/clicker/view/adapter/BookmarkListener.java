/*
 * Callbacks through which BookmarkAdapter reports action, delete and row-release events, each with
 * its Link and position.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.view.View;

import jp.co.velralio.tamago.clicker.model.Link;

public interface BookmarkListener {
    void onActionClick(Link link, View actionView, int position);

    void onDeleteClick(Link link, int position);

    void onItemTouchUp(Link link, int position);

}
