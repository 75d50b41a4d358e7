/*
 * Stand-in for zbiti's SearchHelper: an in-memory contact index. addContact gives it a name and
 * other keys (phones, login name) under an index; searchContact matches the typed text as a
 * case-insensitive substring, names first, and reports the hit indexes, each hit's shown string
 * (the name, or the key that matched) and the positions of the matched characters in it. The
 * listener is called on the caller's thread, before searchContact returns.
 */
package com.zbiti.ec4.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchHelper {
    private static final SearchHelper INSTANCE = new SearchHelper();

    private final Map<Integer, Contact> mContacts = new LinkedHashMap<>();
    private OnSearchResultListener mListener;

    public interface OnSearchResultListener {
        void onSearchResult(int[] nameHits, int[] phoneHits, Hashtable<Integer, String> subStrings,
                Hashtable<Integer, int[]> matchPositions);
    }

    private static class Contact {
        final String name;
        final String[] keys;

        Contact(String name, String[] keys) {
            this.name = name;
            this.keys = keys;
        }
    }

    public static SearchHelper getInstance() {
        return INSTANCE;
    }

    public void setOnSearchResultListener(OnSearchResultListener listener) {
        mListener = listener;
    }

    /** Empties the index, before it is filled again. */
    public synchronized void resetTree() {
        mContacts.clear();
    }

    public synchronized void destroyTree() {
        mContacts.clear();
    }

    public synchronized void addContact(String name, int index, String[] extraKeys) {
        mContacts.put(index, new Contact(name, extraKeys));
    }

    public void searchContact(String text) {
        String query = text.trim().toLowerCase(Locale.ROOT);
        List<Integer> nameHits = new ArrayList<>();
        List<Integer> phoneHits = new ArrayList<>();
        Hashtable<Integer, String> subStrings = new Hashtable<>();
        Hashtable<Integer, int[]> positions = new Hashtable<>();
        synchronized (this) {
            for (Map.Entry<Integer, Contact> e : mContacts.entrySet()) {
                Contact c = e.getValue();
                int at = find(c.name, query);
                if (at >= 0) {
                    nameHits.add(e.getKey());
                    subStrings.put(e.getKey(), c.name);
                    positions.put(e.getKey(), range(at, query.length()));
                    continue;
                }
                if (c.keys == null) {
                    continue;
                }
                for (String key : c.keys) {
                    at = find(key, query);
                    if (at >= 0) {
                        phoneHits.add(e.getKey());
                        subStrings.put(e.getKey(), key);
                        positions.put(e.getKey(), range(at, query.length()));
                        break;
                    }
                }
            }
        }
        if (mListener != null) {
            mListener.onSearchResult(toArray(nameHits), toArray(phoneHits), subStrings, positions);
        }
    }

    private static int find(String s, String query) {
        return s == null || query.isEmpty() ? -1 : s.toLowerCase(Locale.ROOT).indexOf(query);
    }

    private static int[] range(int start, int length) {
        int[] r = new int[length];
        for (int i = 0; i < length; i++) {
            r[i] = start + i;
        }
        return r;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
