// Stand-in for the Baidu search SDK: suggested place names with their cities (null when none).
package com.baidu.mapapi.search.sug;

import java.util.List;

public class SuggestionResult {
    public static class SuggestionInfo {
        public String key;
        public String city;
    }

    private final List<SuggestionInfo> allSuggestions;

    SuggestionResult(List<SuggestionInfo> allSuggestions) { this.allSuggestions = allSuggestions; }

    public List<SuggestionInfo> getAllSuggestions() { return allSuggestions; }
}
