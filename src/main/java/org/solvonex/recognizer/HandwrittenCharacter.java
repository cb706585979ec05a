/*
 * Records one written character as a list of strokes, with the pad width and height, and writes it
 * out as an XML document. Each Stroke is copied into plain two-element Float coordinate arrays, so
 * the stored data does not depend on Stroke. setCharacter must be called before getCharCode or
 * writeXml, because both dereference the character.
 */
package org.solvonex.recognizer;

import android.graphics.PointF;
import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** A character written on the writing pad.
 * 
 * Stores the coordinates of the strokes that has been written
 * on the character. And can write out its data in xml format.
 *
 */
public class HandwrittenCharacter implements Serializable {
	private Character c;
	/**
	 * Each inner list is one stroke, and each Float[] holds {x, y} in pad coordinates.
	 */
	private List<List<Float[]>> strokes = new ArrayList<List<Float[]>>();
	private String[] suggestions;
	private int width, height;
	
	public HandwrittenCharacter(int w, int h) {
		width = w;
		height = h;
	}

	public void addStroke(Stroke s) {
		List<Float[]> path = new ArrayList<Float[]>();
		for(PointF p : s.getPoints()) {
			path.add(new Float[] {p.x, p.y});
		}
		strokes.add(path);
	}

	/**
	 * Returns the decimal code of the character, so 'A' gives "65".
	 */
	public String getCharCode() {
		return Integer.toString(c.charValue());
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this character's strokes.
	 */
	public List<List<Float[]>> getStrokes() {
		return strokes;
	}

	public void addStrokes(List<Stroke> strokes) {
		for(Stroke s : strokes)
			addStroke(s);
	}
	
	public void setCharacter(Character c) {
		this.c = c;
	}

	public String[] getSuggestions() {
		return suggestions;
	}

	public void setSuggestions(String[] suggestions) {
		// A clone is stored, so later changes to the caller's array do not reach this object; null
		// stays null.
		this.suggestions = suggestions == null ? null : suggestions.clone();
	}

	/**
	 * Write the character file.
	 * @param out
	 */
	public void writeXml(OutputStream out) {
		// An IOException is rethrown unchecked, and the stream is closed in every case with close
		// errors ignored, so the caller must not write to out afterwards.
		try {
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out, "UTF-8");
			s.startDocument(null, true);
			s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			s.startTag(null, "character");
			s.startTag(null, "utf8");
			s.text(c.toString());
			s.endTag(null, "utf8");
			s.startTag(null, "width");
			s.text(Integer.toString(width));
			s.endTag(null, "width");
			s.startTag(null, "height");
			s.text(Integer.toString(height));
			s.endTag(null, "height");
			s.startTag(null, "strokes");
			for(List<Float[]> seq : strokes) {
				s.startTag(null, "stroke");
				for(Float[] p : seq) {
					s.startTag(null, "point");
					// intValue drops the fraction toward zero, so 12.7 is written as "12" and -0.5
					// as "0".
					s.attribute(null, "x", Integer.toString(p[0].intValue()));
					s.attribute(null, "y", Integer.toString(p[1].intValue()));
					s.endTag(null, "point");
				}
				s.endTag(null, "stroke");
			}
			s.endTag(null, "strokes");
			s.endTag(null, "character");
			s.endDocument();
			s.flush();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try { out.close(); } catch (IOException ioe2) { }
		}
	}
}
