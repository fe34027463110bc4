package com.ixvoza.lib.seclibng.comms;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

public class CommonUtils {

    /**
     * Compute the cosine similarity between a pair of sentences.
     *
     * @param s1 first sentence
     * @param s2 second sentence
     * @return cosine similarity score
     */
    public static double cosineSimilarity(final String s1, final String s2) {

        // split both sentences into words in a term-frequency map
        final String[] terms1 = s1.split("\\W+");
        // Splitting on non-word runs is case-sensitive. Leading punctuation yields an empty first
        // term, and input of only punctuation yields no terms.
        final String[] terms2 = s2.split("\\W+");
        final Map<String, Integer> termFrequency1 = getTermFrequencyMap(terms1);
        final Map<String, Integer> termFrequency2 = getTermFrequencyMap(terms2);

        // keep only elements that occur in both maps
        final HashSet<String> commonTerms = new HashSet<>(termFrequency1.keySet());
        commonTerms.retainAll(termFrequency2.keySet());

        double dotProduct = 0.0;
        for (final String term : commonTerms) {

            dotProduct += termFrequency1.get(term) * termFrequency2.get(term);

        }

        double magnitude1 = 0.0;
        for (final String term : termFrequency1.keySet()) {
            magnitude1 += Math.pow(termFrequency1.get(term), 2.0);
        }
        double magnitude2 = 0.0;
        for (final String term : termFrequency2.keySet()) {
            magnitude2 += Math.pow(termFrequency2.get(term), 2.0);
        }
        final double magnitudeProduct = Math.sqrt(magnitude1 * magnitude2);

        // If either sentence yields no terms, the divisor is zero and the score is NaN. For
        // example, "a b" against "a a" gives dot 2 and magnitudes 2 and 4, so the score is
        // 2/sqrt(8) ≈ 0.707.
        return dotProduct / magnitudeProduct;
    }

    /**
     * Produce a term-frequency hash map from an array of string.
     *
     * @param terms list of strings
     * @return a term-frequency hash map
     */
    public static Map<String, Integer> getTermFrequencyMap(final String[] terms) {

        final Map<String, Integer> termFrequencyMap = new HashMap<>();
        for (final String term : terms) {
            Integer tf = 0;
            if (termFrequencyMap.get(term) != null) {
                tf = termFrequencyMap.get(term);
            }
            termFrequencyMap.put(term, ++tf);
        }

        return termFrequencyMap;
    }


    @SuppressWarnings("deprecation")
    public static void throwProtocolException(final int responseCode, final HttpURLConnection connection)
            throws ProtocolException {
        // Always throws: every path ends in a ProtocolException.
        try {
            if (connection == null || connection.getResponseMessage() == null) {
                throw new ProtocolException("Error " + responseCode);
            } else {
                String result = "";
                final InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    final Scanner s = new Scanner(errorStream);
                    // The end-of-input delimiter makes next() return the whole error body as one
                    // token; an empty body has no token and leaves the result empty.
                    result =  s.useDelimiter("\\Z").hasNext() ? s.next() : "";
                    s.close();
                }
                throw new ProtocolException("Error " + responseCode + "  "
                                + connection.getResponseMessage()
                                + " " + result);
            }
        } catch (final IOException e) {
            // When reading the response fails, the I/O message replaces the status code in the
            // text.
            throw new ProtocolException("Error " + e.getMessage());
        }
    }
}
