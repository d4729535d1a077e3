/*
 * Re-filters the call history list on every keystroke by calling owner.applyFilter from
 * onTextChanged. The before and after callbacks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher { public final CallHistoryView owner; public SearchTextWatcher(CallHistoryView owner) {this.owner = owner;} @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) {owner.applyFilter();} @Override public void afterTextChanged(Editable s) {} }
