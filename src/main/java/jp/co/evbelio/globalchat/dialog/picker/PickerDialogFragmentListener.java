/*
 * Declares the callbacks a parent fragment implements to receive one or two picker indexes along
 * with the dialog tag.
 */
package jp.co.evbelio.globalchat.dialog.picker;

/**
 * 選択式ダイアログを表示するフラグメントの選択リスナー.
 */
public interface PickerDialogFragmentListener {
    interface SinglePickerListener {
        void onSelectPicker(String tag, int index);
    }

    interface DoublePickerListener {
        void onSelectPicker(String tag, int index1, int index2);
    }
}
