/*
 * Maps four status constants to display text per language through a static table indexed by
 * language number minus one. translate tries the requested language, then slot 1, then the
 * constant's own name, so it never returns null.
 */
package com.sylavex;

import java.util.HashMap;

public enum TranslatedStatus {
	TEST,
	FORBIDDEN,
	DENIED,
	ALREADY_USED;
	
	private static final HashMap<TranslatedStatus, String>[] translations;
	
	static {
		LanguageSet.values();
		// Seven maps are created but only slots 0 to 5 receive entries, so language 7 finds
		// nothing and falls back to slot 1.
		translations = new HashMap[7];
		for (int i = 0; i < TranslatedStatus.translations.length; i++) {
			TranslatedStatus.translations[i] = new HashMap<TranslatedStatus, String>();
		}
		// Slot 0 holds wording that differs from slots 1 to 5, which all share the same text.
		translations[0].put(TranslatedStatus.TEST, "TEST");
		translations[1].put(TranslatedStatus.TEST, "TEST");
		translations[2].put(TranslatedStatus.TEST, "TEST");
		translations[3].put(TranslatedStatus.TEST, "TEST");
		translations[4].put(TranslatedStatus.TEST, "TEST");
		translations[5].put(TranslatedStatus.TEST, "TEST");
		translations[0].put(TranslatedStatus.FORBIDDEN, "INTERDIT");
		translations[1].put(TranslatedStatus.FORBIDDEN, "FORBIDDEN");
		translations[2].put(TranslatedStatus.FORBIDDEN, "FORBIDDEN");
		translations[3].put(TranslatedStatus.FORBIDDEN, "FORBIDDEN");
		translations[4].put(TranslatedStatus.FORBIDDEN, "FORBIDDEN");
		translations[5].put(TranslatedStatus.FORBIDDEN, "FORBIDDEN");
		translations[0].put(TranslatedStatus.DENIED, "REFUSE");
		translations[1].put(TranslatedStatus.DENIED, "DENIED");
		translations[2].put(TranslatedStatus.DENIED, "DENIED");
		translations[3].put(TranslatedStatus.DENIED, "DENIED");
		translations[4].put(TranslatedStatus.DENIED, "DENIED");
		translations[5].put(TranslatedStatus.DENIED, "DENIED");
		translations[0].put(TranslatedStatus.ALREADY_USED, "DEJA UTILISE");
		translations[1].put(TranslatedStatus.ALREADY_USED, "ALREADY USED");
		translations[2].put(TranslatedStatus.ALREADY_USED, "ALREADY USED");
		translations[3].put(TranslatedStatus.ALREADY_USED, "ALREADY USED");
		translations[4].put(TranslatedStatus.ALREADY_USED, "ALREADY USED");
		translations[5].put(TranslatedStatus.ALREADY_USED, "ALREADY USED");
	}
	
	private static TranslatedStatus[] copyValues() {
		return values().clone();
	}
	
	private static TranslatedStatus fromName(final String name) {
		return Enum.valueOf(TranslatedStatus.class, name);
	}
	
	public final String translate(final int language) {
		String name;
		try {
			// language is 1-based: language 1 reads slot 0. Values below 1 or above 7 throw
			// ArrayIndexOutOfBoundsException, which the catch below handles.
			final String translated = TranslatedStatus.translations[language - 1].get(this);
			name = translated;
			if (translated == null) {
				// Fall back to the English text
				name = TranslatedStatus.translations[1].get(this);
			}
			// Reached only when neither the requested map nor slot 1 has an entry for this
			// constant.
			if (name == null) {
				name = this.name();
			}
		}
		catch (Exception e) {
			// Any lookup failure is printed and answered with the constant name, so translate(0)
			// on TEST yields "TEST".
			e.printStackTrace();
			name = this.name();
		}
		return name;
	}
}
