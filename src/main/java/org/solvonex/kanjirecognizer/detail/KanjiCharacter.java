/*
 * Holds the dictionary data for one kanji. The constructor takes the core row values, and the
 * other fields are filled by setters and addMeaning afterwards, then read by getters. A few
 * getters derive display text: the JIS code from the kuten value, the Shift-JIS bytes of the
 * literal, a cached reading summary and a slash-joined meaning list.
 */
package org.solvonex.kanjirecognizer.detail;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solvonex.recognizer.DictionaryEntry;

public class KanjiCharacter extends DictionaryEntry {
  private List<String> meanings = new ArrayList<String>();

  private String components;

  private String onReadings;
  private String kunReadings;
  private String readingSummary;
  private String nanori;
  private String jis208;
  private String koreanReadings;
  private String pinyinReadings;
  private String ucs;
  private String literal;
  private int nelsonRadical;
  /**
   * Boxed Integer fields stay null when the source value is absent, unlike nelsonRadical and
   * strokeCount, which default to 0.
   */
  private Integer classicalRadical;
  private int strokeCount;
  private String miscText;
  private Long literalId;
  private Integer grade;
  private Integer jlpt;
  private Integer freq;

  public KanjiCharacter(long literalId, String literal, int strokeCount, Integer freq, Integer grade, Integer jlpt) {
    // The row key goes into the inherited id field; the separate literalId field stays null here
    // and is only set through setLiteralId.
    id = literalId;
    this.literal = literal;
    this.strokeCount = strokeCount;
    this.freq = freq;
    this.grade = grade;
    this.jlpt = jlpt;
  }

  public int getNelsonRadical() {
    return nelsonRadical;
  }

  public void setNelsonRadical(int nelsonRadical) {
    this.nelsonRadical = nelsonRadical;
  }

  public Integer getClassicalRadical() {
    return classicalRadical;
  }

  public void setJis208(String jis208) {
    this.jis208 = jis208;
  }

  public void setKoreanReadings(String koreanReadings) {
    this.koreanReadings = koreanReadings;
  }

  public void setKunReadings(String kunReadings) {
    this.kunReadings = kunReadings;
  }

  /**
   * @return the freq
   */
  public Integer getFreq() {
    return freq;
  }

  /**
   * @return the grade
   */
  public Integer getGrade() {
    return grade;
  }

  /**
   * @return the jis208Code
   */
  public String getJis208Code() {
    // A null value, or one without a dash, is returned unchanged. Example: "16-1" gives h = 16 +
    // 0x20 = 0x30 and l = 1 + 0x20 = 0x21, so the result is "3021 (16-1)".
    if (jis208 == null || !jis208.contains("-"))
      return jis208;
    // kuten row-cell values are offset by 0x20 to give the JIS code bytes
    int h = Integer.parseInt(jis208.split("-")[0]) + 0x20;
    int l = Integer.parseInt(jis208.split("-")[1]) + 0x20;
    return String.format("%s (%s)", String.format("%02X%02X", h, l), jis208);
  }

  public void setUcs(String ucs) {
    this.ucs = ucs;
  }

  /**
   * @return the literal
   */
  public String getLiteral() {
    return literal;
  }

  /**
   * @return the koreanReadings
   */
  public String getKoreanReadings() {
    return koreanReadings;
  }

  /**
   * @return the kunReadings
   */
  public String getKunReadings() {
    return kunReadings;
  }

  /**
   * @return the meanings
   */
  public List<String> getMeanings() {
    // Callers get a read-only view, so new meanings can only come in through addMeaning.
    return Collections.unmodifiableList(meanings);
  }

  public String getMeaningsText() {
    // Meanings are joined in insertion order, so ["water", "river"] becomes "water/river"; an
    // empty list gives an empty string.
    return TextUtils.join("/", getMeanings());
  }

  /**
   * @return the nanori
   */
  public String getNanori() {
    return nanori;
  }

  /**
   * @return the onReadings
   */
  public String getOnReadings() {
    return onReadings;
  }

  /**
   * @return the pinyinReadings
   */
  public String getPinyinReadings() {
    return pinyinReadings;
  }

  /**
   * @return the readings
   */
  public String getReadingSummary() {
    // The summary is built on the first call and then cached, so readings set later are not
    // reflected. Null parts become empty text: on readings "A" with kun readings null yield "A "
    // with a trailing space.
    if (readingSummary == null)
      readingSummary = new StringBuilder().append(onReadings == null ? "" : onReadings).append(" ")
          .append(kunReadings == null ? "" : kunReadings).toString();
    return readingSummary;
  }

  /**
   * @return the sjis
   */
  @SuppressLint("DefaultLocale") public String getSjisCode() {
    // "N/A" is returned when the encoding is unavailable or the literal encodes to fewer than two
    // bytes. Otherwise the first two bytes are printed as unsigned upper-case hex, e.g. bytes 0x88
    // and 0x9F give "889F".
    String code = "N/A";
    try {
      byte[] c = literal.getBytes("SJIS");
      if (c != null && c.length >= 2)
        code = String.format("%02x%02x", c[0], c[1]).toUpperCase();
    }
    catch (UnsupportedEncodingException e) {
    }

    return code;
  }

  /**
   * @return the miscText
   */
  public String getMiscText() {
    return miscText;
  }

  /**
   * @return the strokeCount
   */
  public int getStrokeCount() {
    return strokeCount;
  }

  /**
   * @return the ucs
   */
  public String getUcs() {
    return ucs;
  }

  public void setClassicalRadical(Integer classicalRadical) {
    this.classicalRadical = classicalRadical;
  }

  /**
   * @param components the components to set
   */
  public void setComponents(String components) {
    this.components = components;
  }

  /**
   * @return the components
   */
  public String getComponents() {
    return components;
  }

  public String getSummaryText() {
    // Combines the cached reading summary and the slash-joined meanings with a single space, as a
    // one-line description.
    return getReadingSummary() + " " + getMeaningsText();
  }

  /**
   * @return the literalId
   */
  public Long getLiteralId() {
    return literalId;
  }

  /**
   * @param nanori the nanori to set
   */
  public void setNanori(String nanori) {
    this.nanori = nanori;
  }

  /**
   * @param onReadings the onReadings to set
   */
  public void setOnReadings(String onReadings) {
    this.onReadings = onReadings;
  }

  /**
   * @return the jlpt
   */
  public Integer getJlpt() {
    return jlpt;
  }

  public void addMeaning(String e) {
    meanings.add(e);
  }

  /**
   * @param literalId the literalId to set
   */
  public void setLiteralId(Long literalId) {
    this.literalId = literalId;
  }

  public void setPinyinReadings(String pinyinReadings) {
    this.pinyinReadings = pinyinReadings;
  }


}
