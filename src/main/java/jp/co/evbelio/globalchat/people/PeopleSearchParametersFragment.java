/*
 * Lets the user edit the people-search filters (sex, whether to restrict by region, and a country
 * code) on a screen that hides the action bar while it is open. Working copies are seeded from the
 * saved-state bundle or from the shared PeopleSearchParameters instance. They change through
 * setters that also update the views, so those views must be looked up before any setter runs. The
 * country is chosen in a picker dialog whose result comes back through onSelectPicker. Only the
 * search button writes the copies back to the shared instance, refreshes the people list and
 * closes the screen.
 */
package jp.co.evbelio.globalchat.people;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragmentListener;
import jp.co.evbelio.globalchat.users.Sex;
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class PeopleSearchParametersFragment extends Fragment implements
		PickerDialogFragmentListener.SinglePickerListener {
	/**
	 * Each constant's name is used as the child fragment tag of its dialog, and onSelectPicker
	 * turns the tag back into the constant with valueOf.
	 */
	enum Dialog {
		SELECT_REGION
	}

	public static PeopleSearchParametersFragment newInstance() {
		return new PeopleSearchParametersFragment();
	}

	private static final String KEY_SEX = "SEX";
	private static final String KEY_IS_SELECT_REGION = "IS_SELECT_REGION";
	private static final String KEY_COUNTRY_CODE = "COUNTRY_CODE";

	private View sexMaleBackground;
	private View sexFemaleBackground;
	private View sexFreeBackground;
	private RadioGroup regionRadioGroup;
	private EditText regionEditText;

	/**
	 * Null until the first setSex call, which relies on null to skip clearing a previous
	 * highlight.
	 */
	private Sex sex;
	private boolean isSelectRegion;
	private String countryCode;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_people_search_parameters, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the working copies, not the shared values, keeps edits that were not yet searched
		// across recreation.
		outState.putSerializable(KEY_SEX, sex);
		outState.putBoolean(KEY_IS_SELECT_REGION, isSelectRegion);
		outState.putString(KEY_COUNTRY_CODE, countryCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActionBar().hide();

		// These lookups must come before the setters below, because every setter writes to these
		// views.
		sexMaleBackground = findViewById(R.id.sex_male_border);
		sexFemaleBackground = findViewById(R.id.sex_female_border);
		sexFreeBackground = findViewById(R.id.sex_free_border);
		regionRadioGroup = (RadioGroup) findViewById(R.id.region_radio);
		regionEditText = (EditText) findViewById(R.id.select_region_edit_text);

		// A non-null but empty bundle is treated like a first launch and falls back to the shared
		// parameters.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			this.setSex((Sex) savedInstanceState.getSerializable(KEY_SEX));
			this.setIsSelectRegion(savedInstanceState.getBoolean(KEY_IS_SELECT_REGION));
			this.setCountryCode(savedInstanceState.getString(KEY_COUNTRY_CODE));
		} else {
			PeopleSearchParameters parameters = PeopleSearchParameters.sharedInstance();
			this.setSex(parameters.getSex());
			this.setIsSelectRegion(parameters.isSelectRegion());
			this.setCountryCode(parameters.getRegion());
		}

		// 閉じるボタン
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without touching the shared parameters, so any edits on this screen are
				// dropped.
				onBackPressed();
			}
		});

		// 各性別ボタン
		findViewById(R.id.sex_male).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSex(Sex.MALE);
			}
		});

		findViewById(R.id.sex_female).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSex(Sex.FEMALE);
			}
		});

		findViewById(R.id.sex_free).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSex(Sex.UNKNOWN);
			}
		});

		regionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id, including none, leaves the region flag unchanged.
				switch (checkedId) {
					case R.id.region_free:
						setIsSelectRegion(false);
						break;

					case R.id.region_select:
						setIsSelectRegion(true);
						break;
				}
			}
		});

		// 国選択
		regionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The picker opens only when the field gains focus, and the keyboard is hidden
				// first because the text is never typed. The initial row is the device locale's
				// country name, and indexOf gives -1 if that name is not in the list.
				if (hasFocus) {
					hideSoftwareKeyboard(v);
					LanguageManager languageManager = LanguageManager.sharedManager();
					List<String> names = languageManager.getCountryNames();
					int currentCountryIndex =
							names.indexOf(Locale.getDefault().getDisplayCountry());
					PickerDialogFragment dialog =
							PickerDialogFragment.newInstance(names, currentCountryIndex);
					dialog.show(getChildFragmentManager(), Dialog.SELECT_REGION.name());
				}
			}
		});

		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the only place the edited values reach the shared parameters.
				PeopleSearchParameters parameters = PeopleSearchParameters.sharedInstance();
				parameters.setSex(sex);
				parameters.setSelectRegion(isSelectRegion);
				parameters.setRegion(countryCode);

				// フラグメントを検索
				PeopleFragment peopleFragment = (PeopleFragment) getFragmentManager()
						.findFragmentByTag(PeopleFragment.class.getName());
				// The list fragment is looked up by its class-name tag; if it is absent, the
				// parameters are still saved and the screen still closes.
				if (peopleFragment != null) {
					peopleFragment.updateFooter();
					peopleFragment.refresh();
				}
				onBackPressed();
			}
		});
	}

	@Override
	public void onSelectPicker(String tag, int position) {
		// The picker position indexes the country-code list directly, so the name list shown in
		// the picker and the code list must share the same order.
		if (tag != null) {
			switch (Dialog.valueOf(tag)) {
				case SELECT_REGION: {
					LanguageManager languageManager = LanguageManager.sharedManager();
					this.setCountryCode(languageManager.getCountryCodes().get(position));
					break;
				}
			}
		}
	}

	/**
	 * Removes the green border from the previously selected option before drawing it on the new
	 * one. For example, going from MALE to FEMALE resets the male border's background to 0 (none)
	 * and gives the female border border_round_green.
	 */
	private void setSex(Sex sex) {
		if (this.sex != null) {
			switch (this.sex) {
				case UNKNOWN:
					sexFreeBackground.setBackgroundResource(0);
					break;

				case MALE:
					sexMaleBackground.setBackgroundResource(0);
					break;

				case FEMALE:
					sexFemaleBackground.setBackgroundResource(0);
					break;
			}
		}

		this.sex = sex;

		switch (sex) {
			case UNKNOWN:
				sexFreeBackground.setBackgroundResource(R.drawable.border_round_green);
				break;

			case MALE:
				sexMaleBackground.setBackgroundResource(R.drawable.border_round_green);
				break;

			case FEMALE:
				sexFemaleBackground.setBackgroundResource(R.drawable.border_round_green);
				break;
		}
	}

	/**
	 * check() fires the radio group's listener, which calls back into this method. The comparison
	 * makes that second call find the button already checked and stop.
	 */
	public void setIsSelectRegion(boolean isSelectRegion) {
		this.isSelectRegion = isSelectRegion;
		regionEditText.setEnabled(isSelectRegion);
		int radioId = isSelectRegion ? R.id.region_select : R.id.region_free;
		if (regionRadioGroup.getCheckedRadioButtonId() != radioId) {
			regionRadioGroup.check(radioId);
		}
	}

	/**
	 * The code and name lists are read as parallel: the code at index i is shown as the name at
	 * index i.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
		LanguageManager languageManager = LanguageManager.sharedManager();
		// A code missing from the code list (-1) leaves the field empty.
		int index = languageManager.getCountryCodes().indexOf(countryCode);
		regionEditText.setText(index < 0 ? "" : languageManager.getCountryNames().get(index));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Restores the action bar that onActivityCreated hid.
		getActionBar().show();
	}
}
