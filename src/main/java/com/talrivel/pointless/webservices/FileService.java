/*
 * Loads the bundled question list by parsing the raw questions XML resource with XMLHandler, using
 * one lazily created shared instance.
 */
package com.talrivel.pointless.webservices;

import android.content.Context;
import android.util.Xml;

import com.talrivel.pointless.R;
import com.talrivel.pointless.model.Question;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileService {

	private static FileService instance;

	private FileService() {
	}

	public static FileService getInstance() {
		if (instance == null) {
			instance = new FileService();
		}
		return instance;
	}

	public List<Question> getQuestions(Context activity) {
		List<Question> results = new ArrayList<Question>();
		try (InputStream input = activity.getResources().openRawResource(R.raw.questions)) {
			XMLHandler xmlHandler = new XMLHandler();
			android.util.Xml.parse(input, Xml.Encoding.UTF_8, xmlHandler);
			// The result can be null when the XML has no questions element, because the handler
			// only creates its list on that tag. A read or parse error instead returns the empty
			// list created above.
			results = xmlHandler.getQuestions();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;

	}

}
