/*
 * Shows the full detail screen for one kanji. The character comes from saved state, from the
 * fragment arguments, or from a database lookup on a query string. It is then written into the
 * inflated layout: glyph, radical, stroke count, readings, nanori, meanings and a table of codes
 * and grades. Component characters are looked up on a background task and turned into links to
 * their own detail screens. The kanji database handle opened in onActivityCreated is shared by the
 * first lookup and the component lookups. The text-to-speech speaker created there is started in
 * onResume and released in onDestroy.
 */
package org.solvonex.kanjirecognizer.detail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.LocaleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solvonex.recognizer.R;
import app.resources.ViewIds;
import org.solvonex.kanjirecognizer.quiz.JlptKanjiLists;
import org.solvonex.kanjirecognizer.sod.SodActivity;
import org.solvonex.recognizer.BaseEntryFragment;
import org.solvonex.recognizer.IntentSpan;
import org.solvonex.recognizer.SpeechCapable;
import org.solvonex.recognizer.TtsSpeaker;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;
import org.solvonex.recognizer.uitl.Pair;
import org.solvonex.recognizer.uitl.UiUtils;

/**
 * Acts as its own listener: long clicks on the glyph copy it, clicks cover the stroke-order and
 * speak buttons, and the SpeechCapable callbacks show or hide the speak button and supply the
 * language.
 */
public class KanjiEntryFragment extends BaseEntryFragment implements View.OnLongClickListener, View.OnClickListener, SpeechCapable {

    private static final String TAG = KanjiEntryFragment.class.getSimpleName();

    /**
     * Grades are matched as strings against getGrade().toString(), so a grade outside all three
     * lists, such as "7", is shown as its raw number.
     */
    private static final List<String> ELEMENTARY_GRADES = Arrays.asList( "1", "2", "3", "4", "5", "6");
    private static final List<String> SECONDARY_GRADES = Arrays.asList( "8");
    private static final List<String> JINMEIYOU_GRADES = Arrays.asList( "9", "10");

    /**
     * Stays null until it is restored, passed in or looked up, so getTitleText and the action
     * methods depend on loading having finished.
     */
    private KanjiCharacter kanjiEntry;
    /**
     * Set to null when the database cannot be opened; later lookups then fail inside their own
     * catch blocks.
     */
    private KanjiDatabase kanjiDb;
    private LinearLayout translationsLayout;
    private LinearLayout codesLayout;
    private TtsSpeaker speaker;
    private Button speakButton;


    @Override
    protected String getTitleText() {
        // Returns an empty title until the entry is known.
        if (kanjiEntry == null) {
            return "";
        }
        return kanjiEntry.getLiteral() + " " + kanjiEntry.getSummaryText();
    }

    @Override
    public void showSpeakButton() {
        // speakButton is assigned only in onActivityCreated once a view exists, so there is
        // nothing to show without a view.
        if (getView() == null) return;
        speakButton.setVisibility(View.VISIBLE);
    }

    public KanjiCharacter getKanjiEntry() {
        return kanjiEntry;
    }

    @SuppressLint("DefaultLocale")
    private List<Pair<String,String>> buildDetailRows(KanjiCharacter  kanji){
        List<Pair<String, String>> codeDisplays = new ArrayList<Pair<String, String>>();
        if (kanji.getUcs() != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.unicode_number),kanji.getUcs().toUpperCase()));
        }
        if (kanji.getJis208Code()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.jis_code), kanji.getJis208Code().toUpperCase()));
        }
        if (kanji.getSjisCode()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.sjis_code), kanji.getSjisCode()));
        }
        if (kanji.getClassicalRadical()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.classical_radical), kanji.getClassicalRadical().toString()));
        }
        if (kanji.getFreq() != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.freq_rank), kanji.getFreq().toString()));
        }
        if (kanji.getGrade() != null) {
            String gradeTxt = kanji.getGrade().toString();
            // Example: grade "3" becomes the elementary text formatted with "3", "8" becomes the
            // secondary text, and "9" or "10" become the jinmeiyou text.
            if (ELEMENTARY_GRADES.contains(gradeTxt)) {
                gradeTxt = getResources().getString(R.string.grade_elementary, gradeTxt);
            } else if (SECONDARY_GRADES.contains(gradeTxt)) {
                gradeTxt = getResources().getString(R.string.grade_secondary);
            } else if (JINMEIYOU_GRADES.contains(gradeTxt)) {
                gradeTxt = getResources().getString(R.string.grade_jinmeiyou);
            }

            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.grade), gradeTxt));
        }
        if (kanji.getJlpt()  != null) {
            // If the character has a label in JlptKanjiLists, it is appended in parentheses: level
            // 2 with label L shows as "2 (L)". Without a label only the level is shown.
            String label = JlptKanjiLists.getInstance().getLabel(kanji.getLiteral());
            String jlptText = kanji.getJlpt().toString();
            if (label != null) {
              jlptText = jlptText + " (" + label + ")";
            }
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.jlpt_level), jlptText));
        }
        if (kanji.getMiscText()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.skip_code), kanji.getMiscText()));
        }
        if (kanji.getKoreanReadings()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.korean_reading), kanji.getKoreanReadings()));
        }
        if (kanji.getPinyinReadings()  != null) {
            codeDisplays.add(new Pair<String, String>(getResourceText(R.string.pinyn), kanji.getPinyinReadings()));
        }

        return codeDisplays;
    }

    /**
     * Needs an attached activity and an existing view. It appends nanori, meaning and code rows to
     * the layouts, so calling it twice on the same view would add those rows twice. The detail
     * layout is revealed only after everything is filled in.
     */
    private void displayKanji(final KanjiCharacter kanji) {
        Log.d(TAG, "displayKanji: " + kanji);
        String detailsFor = getResources().getString(R.string.details_for);
        getActivity().setTitle(String.format(detailsFor, kanji.getLiteral()));

        final View view = getView();

        TextView kanjiText = view.findViewById(ViewIds.kanjiText);
        UiUtils.prepareView(kanjiText);
        kanjiText.setText(kanji.getLiteral());
        kanjiText.setOnLongClickListener(this);

        TextView radicalGlyphTxt = view.findViewById(ViewIds.radicalGlyphText);
        UiUtils.prepareView(radicalGlyphTxt);
        RadicalTable radicalTable = RadicalTable.getInstance();
        // Radicals are loaded before the lookup by Nelson radical number. A number with no entry
        // leaves the glyph text unchanged.
        radicalTable.loadRadicals(getActivity());
        RadicalInfo radical = radicalTable.getRadical(kanji.getNelsonRadical());
        if (radical != null) {
            // Only the first character of the stored glyph string is shown.
            radicalGlyphTxt.setText(radical.getGlyph().substring(0,1));
        }

        TextView radicalNumText = view.findViewById(ViewIds.radicalNumberText);
        radicalNumText.setText(Integer.toString(kanji.getNelsonRadical()));

        TextView strokeCountText = view.findViewById(ViewIds.strokeCountText);
        strokeCountText.setText(Integer.toString(kanji.getStrokeCount()));

        TextView characterDecompLabel = view.findViewById(ViewIds.characterDecompositionLabel);
        TextView characterDecomp = view.findViewById(ViewIds.characterDecomposition);
        UiUtils.prepareView(characterDecomp);
        // When there are components, the decomposition task clears the progress indicator when it
        // finishes. No task runs without components, so the indicator is cleared here and both
        // decomposition views are hidden.
        if (!TextUtils.isEmpty(kanji.getComponents())) {
            showDecomposition(characterDecomp, kanji);
        } else {
            getActivity().setProgressBarIndeterminateVisibility(false);
            characterDecompLabel.setVisibility(View.GONE);
            characterDecomp.setVisibility(View.GONE);
        }

        LinearLayout readingLayout = view.findViewById(ViewIds.readingLayout);
        // On and kun readings are filled in only when a reading summary exists.
        if (kanji.getReadingSummary() != null) {
            TextView onyomiText = view.findViewById(ViewIds.details_onyomi_text);
            UiUtils.prepareView(onyomiText);
            onyomiText.setText(kanji.getOnReadings());
            TextView kunyomiText = view.findViewById(ViewIds.details_kunyomi_text);
            UiUtils.prepareView(kunyomiText);
            kunyomiText.setText(kanji.getKunReadings());
        }

        // The nanori row is built in code rather than in the layout: a label and a value side by
        // side, each with a 5-pixel right margin, appended under the readings.
        if (!TextUtils.isEmpty(kanji.getNanori())) {
            LinearLayout nanoriLayout = new LinearLayout(getActivity());
            nanoriLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 5, 0);

            TextView nanoriLabelText = new TextView(getActivity());
            nanoriLabelText.setText(R.string.nanori_label);
            nanoriLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.character_detail_nanori_label_size));
            nanoriLabelText.setGravity(Gravity.CENTER);
            nanoriLayout.addView(nanoriLabelText, params);

            TextView nanoriText = new TextView(getActivity());
            UiUtils.prepareView(nanoriText);
            nanoriText.setText(kanji.getNanori());
            nanoriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.details_reading_size));
            nanoriText.setTextColor(Color.WHITE);
            nanoriLayout.addView(nanoriText, params);

            readingLayout.addView(nanoriLayout);
        }

        translationsLayout = view.findViewById(ViewIds.translations_layout);
        codesLayout = view.findViewById(ViewIds.codes_layout);


        // An empty meaning list still produces one row, holding the "none" text.
        if (kanji.getMeanings().isEmpty()) {
            LinearLayout row = createTranslationRow(getActivity(), getResources().getString(R.string.none));
            translationsLayout.addView(row);
        } else {
            for (String  meaning : kanji.getMeanings() ) {
                LinearLayout nextRow = createTranslationRow(getActivity(), meaning);
                translationsLayout.addView(nextRow);
            }
        }

        // Pairs from buildDetailRows become one table row each.
        List<Pair<String, String>> codeDisplays = buildDetailRows(kanji);
        populateCodesTable(codesLayout, codeDisplays);

        View detailLayout = view.findViewById(ViewIds.kanjiDetailLayout);
        detailLayout.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        // The loading text is hidden at the moment the filled layout starts fading in.
        view.findViewById(ViewIds.loading_text).setVisibility(View.GONE);
        detailLayout.startAnimation(anim);

        // The share intent can only be built once the entry is displayed. The options menu is then
        // invalidated so it is rebuilt with the new intent.
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(createShareIntent());
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Stores the entry under the same key that onActivityCreated reads. No favorite flag is
     * stored, so it defaults to false.
     */
    public static KanjiEntryFragment newInstance(int index, KanjiCharacter kanji) {
        KanjiEntryFragment fragment = new KanjiEntryFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putSerializable("org.solvonex.recognizer.characterEntry", kanji);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds one TableLayout to the given layout, with one row per pair. The key is left-aligned,
     * and the value is left-aligned with 10 pixels of left padding. Both use the codes text size.
     */
    private void populateCodesTable(LinearLayout layout, List<Pair<String, String>> displays) {
        TableLayout table = new TableLayout(getActivity());
        float txtSize = getResources().getDimension(R.dimen.character_detail_codes_size);
        for (Pair<String, String> display : displays) {
            TableRow row = new TableRow(getActivity());

            TextView keyView = new TextView(getActivity());
            String key = display.getFirst();
            keyView.setText(key);
            keyView.setGravity(Gravity.LEFT);
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            row.addView(keyView);

            TextView valueView = new TextView(getActivity());
            String value = display.getSecond();
            valueView.setText(value);
            valueView.setGravity(Gravity.LEFT);
            valueView.setPadding(10, 0, 0, 0);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            row.addView(valueView);

            table.addView(row);
        }
        layout.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    protected void copyKanjiToClipboard() {
        ClipboardManager clipboardManager =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(kanjiEntry.getLiteral());
        String toastText = getResources().getString(R.string.copied_to_clipboard);
        Toast.makeText(getActivity(), String.format(toastText, kanjiEntry.getLiteral()),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the intent that a decomposition link fires. It carries the component's entry and sets
     * the from-decomposition flag to true.
     */
    private Intent createDetailIntent(KanjiCharacter kanji) {
        Intent intent = new Intent(getActivity(), KanjiEntryDetail.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("org.solvonex.recognizer.characterEntry", kanji);
        bundle.putBoolean("org.solvonex.recognizer.detailsFromDecomposition", true);
        intent.putExtras(bundle);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDecomposition(final TextView decompText, final KanjiCharacter kanji) {
        if (TextUtils.isEmpty(kanji.getComponents())) return;

        char[]  componentsArray =kanji.getComponents().replace(" ", "").toCharArray();
        String[]  componentsStringArray = new String[componentsArray.length];
        for (int i=0; i  < componentsArray.length ; i++) {
            componentsStringArray[i] = Character.toString(componentsArray[i]);
        }
        final String str = TextUtils.join(" ", componentsStringArray);
        if (TextUtils.isEmpty(str)) return;

        final SpannableString spannableString = new SpannableString(str);

        // LocaleSpan exists from API 17, so the whole text is tagged as Japanese only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            spannableString.setSpan(new LocaleSpan(Locale.JAPAN), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // chars holds the non-space characters in order. decompChars receives exactly one entry
        // per char, even on failure, so the two lists stay aligned by index for onPostExecute.
        final List<Character> chars = new ArrayList<Character>();
        final List<KanjiCharacter> decompChars = new ArrayList<KanjiCharacter>();
        for (char c : str.toCharArray()) {
            if (!Character.isSpace(c)) {
                chars.add(c);
            }
        }

        // look up each component off the UI thread, then link the ones found to their details
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                for (Character entry :  chars) {
                    String s = Character.toString(entry);
                    try {
                        // A null result from the database is added as well, and that component
                        // stays unlinked.
                        KanjiCharacter decompChar = kanjiDb.getCharacter(s);
                        decompChars.add(decompChar);
                    } catch (Exception e) {
                        Log.w(TAG, "error looking up kanji: " + s, e);
                        decompChars.add(null);
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(Void arg) {
                // The fragment may have been detached while the task ran, in which case no views
                // are touched.
                if (getActivity() == null || isDetached()) return;
                if (chars.isEmpty()) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                    return;
                }

                for (int i = 0; i < chars.size(); i++) {
                    Character c = chars.get(i);
                    KanjiCharacter decompChar =  decompChars.get(i);
                    Log.d(TAG, "adding decomposition char for " + decompChar);
                    if (decompChar == null) continue;
                    // The span covers one character at that character's position. In "日 月", 月 is
                    // at index 2 and gets the span 2..3.
                    int index = str.indexOf(c);
                    Intent intent = createDetailIntent(decompChar);
                    if (intent != null) {
                        spannableString.setSpan(new IntentSpan(getActivity(), intent), index, index + 1,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }

                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                decompText.startAnimation(anim);
                decompText.setText(spannableString);
                decompText.setLinkTextColor(Color.WHITE);
                MovementMethod m = decompText.getMovementMethod();
                // Spans only react to taps under LinkMovementMethod. It is installed only when no
                // such method is set and links are clickable.
                if (!(m instanceof LinkMovementMethod)) {
                    if (decompText.getLinksClickable()) {
                        decompText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }.execute();

    }

    @Override
    protected Intent createFlashcardIntent() {
        Intent i = new Intent("org.openintents.action.CREATE_FLASHCARD");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra("SOURCE_TEXT", kanjiEntry.getLiteral());
        StringBuilder sb = new StringBuilder();
        sb.append(kanjiEntry.getReadingSummary()).append("\n");
        List<String> meanings  = kanjiEntry.getMeanings();
        for (int x = 0; x < meanings.size(); x++) {
            sb.append(meanings.get(x));
            if (x != meanings.size() - 1) {
                sb.append("\n");
            }
        }
        i.putExtra("TARGET_TEXT", sb.toString());
        return i;
    }

    @Override
    public HistoryEntry toHistoryEntry() {
        return new HistoryEntry(kanjiEntry.getLiteral(), kanjiEntry.getReadingSummary(),
                kanjiEntry.getMeaningsText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Without a parent no view is created, and onActivityCreated then stops at its getView
        // check.
        if (parent == null) {
            return null;
        }

        return inflater.inflate(R.layout.kanji_entry_details_fragment, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedState);
        // The speaker is created before the view check, so onResume and onDestroy always find it
        // after this method has run.
        speaker = new TtsSpeaker(getActivity(), this);
        // Saved state, when present, is read instead of the arguments.
        if (savedState != null) {
            kanjiEntry = (KanjiCharacter) savedState.getSerializable("org.solvonex.recognizer.characterEntry");
            isFavorite =  savedState.getBoolean("org.solvonex.recognizer.isFavorite", false);
        }

        Bundle args = getArguments();
        if (args != null && savedState == null) {
            kanjiEntry = (KanjiCharacter) args.getSerializable("org.solvonex.recognizer.characterEntry");
            isFavorite =  args.getBoolean("org.solvonex.recognizer.isFavorite", false);
        }

        // A favorite gets a history entry whose id is the literal id.
        if (kanjiEntry !=null && isFavorite){
            historyEntry = toHistoryEntry();
            historyEntry.setId(kanjiEntry.getLiteralId());
        }

        View view = getView();
        if (view ==  null) return;
        CheckBox starCheckBox = view.findViewById(ViewIds.star_kanji);
        // The listener is removed while the stored value is applied, so restoring the check state
        // does not run the fragment's own change handling.
        starCheckBox.setOnCheckedChangeListener(null);
        starCheckBox.setChecked(isFavorite);
        starCheckBox.setOnCheckedChangeListener(this);

        Button sodButton = view.findViewById(ViewIds.sod_button);
        sodButton.setOnClickListener(this);

        speakButton = view.findViewById(ViewIds.speak_button);
        speakButton.setOnClickListener(this);

        historyDb = HistoryDatabase.getInstance(getActivity());
        kanjiDb = KanjiDatabase.getInstance(getActivity());
        // Reading the version forces the database open. If opening fails, kanjiDb is set to null
        // and a toast is shown.
        try {
            int version = kanjiDb.getVersion();
            Log.d(TAG, "found kanji DB version " + version);
        } catch (SQLiteException e) {
            kanjiDb = null;
            Log.e(TAG, "could not open kanji DB.", e);
            Toast.makeText(getActivity(), "DB not available", Toast.LENGTH_LONG).show();
        }

        // Without an entry, the query string argument is looked up. The anonymous subclass
        // replaces the task's onPostExecute without calling super, so the result is shown in this
        // fragment instead of starting a new detail activity.
        if (kanjiEntry == null) {
            String query = getArguments().getString("org.solvonex.recognizer.characterString");
            new KanjiLookupTask(getActivity(), kanjiDb, historyDb) {
                @Override
                protected void onPostExecute(KanjiCharacter result) {
                    if (getActivity() == null || isDetached()) return;
                    activity.setProgressBarIndeterminateVisibility(false);
                    if (result == null) {
                        if (error != null) {
                            showLookupError();
                        }
                        else {
                            showNotFound();
                        }
                        return;
                    }

                    kanjiEntry = result;
                    // A non-null literal id means the lookup found the character among the
                    // favorites.
                    if (kanjiEntry.getLiteralId() != null) {
                        historyEntry = toHistoryEntry();
                        historyEntry.setId(kanjiEntry.getLiteralId());
                    }
                    displayKanji(result);
                }
            }.execute(query);
        } else {
            displayKanji(kanjiEntry);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onActivityCreated can restore the entry without a new lookup.
        outState.putSerializable("org.solvonex.recognizer.characterEntry", kanjiEntry);
        outState.putBoolean("org.solvonex.recognizer.isFavorite", isFavorite);
    }

    @Override
    public void onClick(View view) {
        // Opens the stroke-order screen with the character's Unicode number and glyph.
        if (view.getId() == ViewIds.sod_button) {
            Intent intent = new Intent(getActivity(), SodActivity.class);
            intent.putExtra(SodActivity.EXTRA_UNICODE_NUMBER, kanjiEntry.getUcs());
            intent.putExtra(SodActivity.EXTRA_KANJI_GLYPH, kanjiEntry.getLiteral());
            startActivity(intent);
        } else  if (view.getId() == ViewIds.speak_button){
            // On readings, then kun readings, then nanori are queued in that order, skipping any
            // that are empty.
            if (speaker == null) return;
            if (!TextUtils.isEmpty(kanjiEntry.getOnReadings())) {
                speakText(kanjiEntry.getOnReadings());
            }
            if (!TextUtils.isEmpty(kanjiEntry.getKunReadings())) {
                speakText(kanjiEntry.getKunReadings());
            }
            if (!TextUtils.isEmpty(kanjiEntry.getNanori())) {
                speakText(kanjiEntry.getNanori());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        copyKanjiToClipboard();
        // Returns false, so the long click is not reported as consumed after the copy.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speaker != null) {
            speaker.release();
        }
    }

    @Override
    public boolean isSpeakEnabled() {
        // Speech depends on the stored user preference.
        return KanjiRecognizerPreferences.getWantsTts(getActivity());
    }

    private String getResourceText(int resourceId) {
        return getResources().getText(resourceId).toString();
    }


    /**
     * Each space-separated part is spoken with the periods removed, followed by silence(300).
     * Example: "あか.い ひ" is spoken as "あかい", then "ひ".
     */
    private void speakText(String text) {
        String[] splits = text.split(" ");
        for (String split : splits) {
            String clean = split.replaceAll("\\.", "").replaceAll(" ", "");
            speaker.speak(clean);
            speaker.silence(300);
        }
    }

    @Override
    public Locale getLocale() {
        // Speech uses Japanese regardless of the device language.
        return Locale.JAPANESE;
    }

    @Override
    public void hideSpeakButton() {
        if (getView() == null) return;
        speakButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The speaker was created in onActivityCreated, which runs before onResume.
        speaker.start();
    }
}
