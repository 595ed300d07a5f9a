/*
 * Shows an AlertDialog from a DialogFragment. Builder puts the title, message, icon, theme, choice
 * lists and button texts into the arguments Bundle. It keeps the listeners in fields, which
 * create() copies onto the fragment. onCreateDialog rebuilds the AlertDialog from the arguments
 * and the current listener fields each time it runs. onDestroyView keeps a configuration change
 * from counting as a dismissal, and onDismiss calls the dismiss listener and then drops every
 * listener.
 */
package m.client.android.library.core.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
	private static final String ARG_THEME = "theme";
	private static final String ARG_ICON = "icon";
	private static final String ARG_INVERSE_BACKGROUND = "inverseBackground";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_CHECKED_ITEMS = "checkedItems";
	private static final String ARG_MULTI_CHOICE_ITEMS = "multiChoiceItems";
	private static final String ARG_CHECKED_ITEM = "checkedItem";
	private static final String ARG_SINGLE_CHOICE_ITEMS = "singleChoiceItems";
	private static final String ARG_NEGATIVE_BUTTON = "negative";
	private static final String ARG_NEUTRAL_BUTTON = "neutral";
	private static final String ARG_POSITIVE_BUTTON = "positive";

	/**
	 * Tri-state ints: Bundle.getInt returns 0 for a missing key, so an absent value reads as
	 * VALUE_NULL ("not set"), while 1 and 2 keep an explicit true apart from an explicit false.
	 */
	private static final int VALUE_NULL = 0;
	private static final int VALUE_TRUE = 1;
	private static final int VALUE_FALSE = 2;
	/**
	 * Listeners live only in these fields, not in the arguments, so they exist only on this
	 * fragment instance.
	 */
	private DialogInterface.OnClickListener mNegativeListener;
	private DialogInterface.OnClickListener mNeutralListener;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnCancelListener mCancelListener;
	private DialogInterface.OnDismissListener mDismissListener;
	private DialogInterface.OnClickListener mSingleChoiceListener;
	private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;

	/**
	 * Collects the settings and then makes or shows a fresh AlertDialogFragment; each setter
	 * returns the Builder so calls can be chained.
	 */
	public static class Builder {
		private final Context mContext;
		private final Bundle mArguments;
		private int mCancelable;
		private DialogInterface.OnClickListener mNegativeListener, mNeutralListener, mPositiveListener, mSingleChoiceListener;
		private DialogInterface.OnCancelListener mCancelListener;
		private DialogInterface.OnDismissListener mDismissListener;
		private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int theme) {
			mArguments = new Bundle();
			mCancelable = VALUE_NULL;
			// Only the application context is held; it is used just to turn resource ids into text
			// and text arrays. The theme is always stored, and the one-argument constructor stores
			// 0.
			mContext = context.getApplicationContext();
			mArguments.putInt(ARG_THEME, theme);
		}

		public AlertDialogFragment create() {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(mArguments);
			// Cancelable is applied only if setCancelable was called; otherwise the fragment's own
			// default stays.
			if (mCancelable != VALUE_NULL) {
				fragment.setCancelable(mCancelable == VALUE_TRUE);
			}
			// listeners belong to this dialog; the instance is kept so a recreated dialog still has them
			fragment.setRetainInstance(true);
			fragment.mNegativeListener = mNegativeListener;
			fragment.mNeutralListener = mNeutralListener;
			fragment.mPositiveListener = mPositiveListener;
			fragment.mCancelListener = mCancelListener;
			fragment.mDismissListener = mDismissListener;
			fragment.mSingleChoiceListener = mSingleChoiceListener;
			fragment.mMultiChoiceListener = mMultiChoiceListener;
			return fragment;
		}

		/**
		 * Each call makes a new fragment, so calling show twice adds two dialogs.
		 * commitAllowingStateLoss does not throw when the activity has already saved its state.
		 */
		public void show(FragmentManager manager, String tag) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this.create(), tag);
			transaction.commitAllowingStateLoss();
		}

		/**
		 * The given transaction is committed here, so the caller must not commit it again.
		 */
		public void show(FragmentTransaction transaction, String tag) {
			transaction.add(this.create(), tag);
			transaction.commitAllowingStateLoss();
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable ? VALUE_TRUE : VALUE_FALSE;
			return this;
		}

		public Builder setIcon(int iconId) {
			mArguments.putInt(ARG_ICON, iconId);
			return this;
		}

		public Builder setInverseBackgroundForced(boolean useInverseBackground) {
			mArguments.putInt(ARG_INVERSE_BACKGROUND,
					useInverseBackground ? VALUE_TRUE : VALUE_FALSE);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mArguments.putCharSequence(ARG_TITLE, title);
			return this;
		}

		/**
		 * Resource ids are turned into text at once, so the arguments only ever hold CharSequence
		 * values.
		 */
		public Builder setTitle(int resId) {
			mArguments.putCharSequence(ARG_TITLE, mContext.getText(resId));
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mArguments.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		public Builder setMessage(int resId) {
			return this.setMessage(mContext.getText(resId));
		}

		/**
		 * checkedItems must have one entry per item; if the lengths differ, onCreateDialog leaves
		 * the list out without any error.
		 */
		public Builder setMultiChoiceItems(CharSequence[] items,
				boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			mArguments.putCharSequenceArray(ARG_MULTI_CHOICE_ITEMS, items);
			mArguments.putBooleanArray(ARG_CHECKED_ITEMS, checkedItems);
			mMultiChoiceListener = listener;
			return this;
		}

		public Builder setMultiChoiceItems(int itemResId, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			return this.setMultiChoiceItems(mContext.getResources().getTextArray(itemResId),
					checkedItems, listener);
		}

		/**
		 * The item at index checkedItem is shown as selected.
		 */
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
				DialogInterface.OnClickListener listener) {
			mArguments.putCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS, items);
			mArguments.putInt(ARG_CHECKED_ITEM, checkedItem);
			mSingleChoiceListener = listener;
			return this;
		}

		public Builder setSingleChoiceItems(int itemResId, int checkedItem,
				DialogInterface.OnClickListener listener) {
			return this.setSingleChoiceItems(mContext.getResources().getTextArray(itemResId),
					checkedItem, listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
			mNegativeListener = listener;
			return this;
		}

		/**
		 * The overloads without a listener set only the text and keep any listener set earlier for
		 * that button, or null if none was set.
		 */
		public Builder setNegativeButton(CharSequence text) {
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
			return this;
		}

		public Builder setNegativeButton(int resId) {
			return this.setNegativeButton(mContext.getText(resId));
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, text);
			mNeutralListener = listener;
			return this;
		}

		public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
			return this.setNeutralButton(mContext.getText(resId), listener);
		}

		public Builder setNeutralButton(CharSequence text) {
			mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, text);
			return this;
		}

		public Builder setNeutralButton(int resId) {
			return this.setNeutralButton(mContext.getText(resId));
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
			mPositiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return this.setPositiveButton(mContext.getText(resId), listener);
		}

		public Builder setPositiveButton(CharSequence text) {
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
			return this;
		}

		public Builder setPositiveButton(int resId) {
			return this.setPositiveButton(mContext.getText(resId));
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mCancelListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			mDismissListener = listener;
			return this;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are assumed to be present, which holds when the fragment comes from
		// Builder.create.
		Bundle args = this.getArguments();
		int themeId = args.getInt(ARG_THEME);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), themeId);
		CharSequence title = args.getCharSequence(ARG_TITLE);
		if (title != null)
			builder.setTitle(title);

		CharSequence message = args.getCharSequence(ARG_MESSAGE);
		if (message != null) {
			builder.setMessage(message);
		}

		// An icon id of 0 means no icon was set.
		int iconId = args.getInt(ARG_ICON,0);
		if (iconId != 0)
			builder.setIcon(iconId);

		int useInverseBackground = args.getInt(ARG_INVERSE_BACKGROUND);
		// Inverse background is forced on or off only when it was set explicitly.
		if (useInverseBackground != VALUE_NULL) {
			builder.setInverseBackgroundForced(useInverseBackground == VALUE_TRUE);
		}
		// The lists are added first and the buttons after; each helper does nothing when its
		// argument is missing.
		this.setMultiChoiceItems(builder);
		this.setSingleChoiceItems(builder);
		this.setPositiveButton(builder);
		this.setNegativeButton(builder);
		this.setNeutralButton(builder);
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// a dialog closed only to be recreated (rotation) is not dismissed
		if (getDialog() != null && getActivity().isChangingConfigurations())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The cancel listener runs after the fragment's own cancel handling.
		if (mCancelListener != null) {
			mCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mDismissListener != null) {
			mDismissListener.onDismiss(dialog);
		}
		// Once dismissed, every listener is cleared, so the kept instance no longer holds callers'
		// listeners; a dialog rebuilt after this would have buttons and lists but no callbacks.
		mNegativeListener = null;
		mNeutralListener = null;
		mPositiveListener = null;
		mCancelListener = null;
		mDismissListener = null;
		mSingleChoiceListener = null;
		mMultiChoiceListener = null;
	}

	private void setSingleChoiceItems(AlertDialog.Builder builder) {
		Bundle args = this.getArguments();
		CharSequence[] items = args.getCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS);
		// If no checked item was stored, getInt gives 0, which is the first entry.
		int checkedItem = args.getInt(ARG_CHECKED_ITEM);
		if (items != null)
			builder.setSingleChoiceItems(items, checkedItem, mSingleChoiceListener);
	}
	
	private void setPositiveButton(AlertDialog.Builder builder) {
		Bundle args = this.getArguments();
		CharSequence positiveButtonText = args.getCharSequence(ARG_POSITIVE_BUTTON);
		// A button is added only when its text was set; a listener with no text is never used.
		if (positiveButtonText == null) {
			return;
		}
		builder.setPositiveButton(positiveButtonText, mPositiveListener);
	}

	private void setNeutralButton(AlertDialog.Builder builder) {
		Bundle args = this.getArguments();
		CharSequence neutralButtonText = args.getCharSequence(ARG_NEUTRAL_BUTTON);
		if (neutralButtonText == null) {
			return;
		}
		builder.setNeutralButton(neutralButtonText, mNeutralListener);
	}

	private void setNegativeButton(AlertDialog.Builder builder) {
		Bundle args = this.getArguments();
		CharSequence negativeButtonText = args.getCharSequence(ARG_NEGATIVE_BUTTON);
		if (negativeButtonText == null) {
			return;
		}
		builder.setNegativeButton(negativeButtonText, mNegativeListener);
	}

	private void setMultiChoiceItems(AlertDialog.Builder builder) {
		Bundle args = this.getArguments();
		CharSequence[] items = args.getCharSequenceArray(ARG_MULTI_CHOICE_ITEMS);
		boolean[] checked = args.getBooleanArray(ARG_CHECKED_ITEMS);
		// Items and checked flags are both needed and must have the same length; otherwise no
		// multi-choice list is shown.
		if (items != null && checked != null && items.length == checked.length) {
			builder.setMultiChoiceItems(items, checked, mMultiChoiceListener);
		}
	}
}
