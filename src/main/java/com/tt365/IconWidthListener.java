/*
 * Applies the icon width entered in a dialog to one of five targets chosen by
 * TT365.iconSizeTarget: 1 is the tree node in TT365.iconNode, 2 the search page list, 3 the search
 * results, 4 the group list, and 5 the custom icon size. The new width comes either from
 * TT365.defaultIconSize when the checkbox is ticked, or from the parsed text field. It must lie
 * between ChatLayout.lineHeight and twice the default. An unchanged or invalid value returns
 * early. Otherwise the width is stored, the affected panels are marked for layout or cleared, and
 * settings are saved before the main view redraws.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tt365.net.GroupList;
import com.tt365.net.SearchPage;
import com.tt365.net.SearchResultPage;
import com.tt365.storage.IconCacheFile;

final class IconWidthListener implements DialogInterface.OnClickListener {

  private final View dialogView;
  final TT365View view;

  IconWidthListener(TT365View view, View dialogView)
  {
    this.view = view;
    this.dialogView = dialogView;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The default checkbox takes priority; when it is ticked, the text field is ignored.
    boolean useDefault = ((CheckBox)this.dialogView.findViewById(R.id.iconbox1)).isChecked();
    EditText widthEdit = (EditText)this.dialogView.findViewById(R.id.icon_et);
    try {
        String widthStr = widthEdit.getText().toString();
        if (widthStr != null) {
            widthStr = widthStr.trim();
        }
        dialog.dismiss();
        boolean failed = false;
        short parsedValue = -1;
        // oldValue stays -1 when the target's holder is null or iconSizeTarget is outside 1 to 5.
        short oldValue = -1;
        if (TT365.iconSizeTarget == 1) {
            if (TT365.iconNode != null) {
                oldValue = TT365.iconNode.iconSize;
            }
        } else if (TT365.iconSizeTarget == 2) {
            if (TT365.friendStore != null) {
                oldValue = SearchPage.listIconSize;
            }
        } else if (TT365.iconSizeTarget == 3) {
            if (TT365.searchPage != null) {
                oldValue = SearchResultPage.avatarSize;
            }
        } else if (TT365.iconSizeTarget == 4) {
            if (TT365.groupList != null) {
                oldValue = GroupList.thumbSize;
            }
        } else if (TT365.iconSizeTarget == 5) {
            oldValue = TT365.customIconSize;
        }
        if (useDefault) {
            parsedValue = TT365.defaultIconSize;
        } else if ((widthStr != null) && (!widthStr.equals(""))) {
            try {
                parsedValue = Short.parseShort(widthStr);
            } catch (Throwable e) {
                TT365.mainView.showDialog("无效！头像宽度必是数字。", 0, null);
                failed = true;
            }
            if (!failed) {
                // With lineHeight 20 and defaultIconSize 48, the typed width must be from 20 to
                // 96.
                if (parsedValue < ChatLayout.lineHeight) {
                    TT365.mainView.showDialog("无效！头像宽度最小为" + ChatLayout.lineHeight + "！", 0, null);
                    failed = true;
                } else if (parsedValue > TT365.defaultIconSize * 2) {
                    TT365.mainView.showDialog("无效！头像宽度最大为" + 2 * TT365.defaultIconSize	+ "！", 0, null);
                    failed = true;
                }
            }
        } else {
            TT365.mainView.showDialog("未填写数字，本次操作无效！", 0, null);
            failed = true;
        }
        if ((failed) || (parsedValue == oldValue)) {
            return;
        }
        // This second range check also covers the default-size path, which skipped the check
        // above.
        if ((parsedValue < ChatLayout.lineHeight) 
        		|| (parsedValue > TT365.defaultIconSize * 2)) {
            return;
        }
        if (TT365.iconSizeTarget == 1) {
            if (TT365.iconNode != null) {
                TT365.iconNode.iconSize = parsedValue;
                // The node's children are recycled only when the rounded thumbnail size changes;
                // for example, a small tweak that rounds to the same size keeps them.
                if (TT365.roundThumbSize(parsedValue) != TT365.roundThumbSize(oldValue)) {
                    TreeNode.recycleChildren(TT365.iconNode);
                }
            }
            // The icon tree is saved starting from the root's first child, whether or not iconNode
            // was set.
            if ((TT365.rootNode != null)
            		&& (TT365.rootNode.children != null)
            		&& (TT365.rootNode.children.length > 0)) {
            	IconCacheFile.saveIconTree(TT365.rootNode.children[0]);
            }
        } else if (TT365.iconSizeTarget == 2) {
            if (TT365.friendStore != null) {
            	// The size is static, so each existing panel is flagged for relayout and redrawn
            	// right away.
            	SearchPage.listIconSize = parsedValue;
                if (TT365.friendStore.nearbyPanel != null) {
                	TT365.friendStore.nearbyPanel.layoutDirty = true;
                	TT365.friendStore.nearbyPanel.drawToSurface();
                }
                if (TT365.friendStore.contactPanel != null) {
                	TT365.friendStore.contactPanel.layoutDirty = true;
                	TT365.friendStore.contactPanel.drawToSurface();
                }
                if (TT365.friendStore.chatListPanel != null) {
                	TT365.friendStore.chatListPanel.layoutDirty = true;
                	TT365.friendStore.chatListPanel.drawToSurface();
                }
            }
            IconCacheFile.saveSettings();
        } else if (TT365.iconSizeTarget == 3) {
            if (TT365.searchPage != null) {
            	SearchResultPage.avatarSize = parsedValue;
                TT365.searchPage.dirty = true;
                // Cached results are cleared so they are rebuilt at the new avatar size.
                TT365.searchPage.clearResults();
            }
            IconCacheFile.saveSettings();
        } else if (TT365.iconSizeTarget == 4) {
            if (TT365.groupList != null) {
            	GroupList.thumbSize = parsedValue;
                TT365.groupList.needsLayout = true;
                // The groups are cleared so their thumbnails are rebuilt at the new size.
                TT365.groupList.clearGroups();
            }
            IconCacheFile.saveSettings();
        } else if (TT365.iconSizeTarget == 5) {
            TT365.customIconSize = parsedValue;
            IconCacheFile.saveSettings();
        }
        // Every applied change ends with a full redraw; failures only print a stack trace.
        TT365.mainView.isReady2();
        return;
    } catch (Throwable t) {
        t.printStackTrace();
    }
  }
}
