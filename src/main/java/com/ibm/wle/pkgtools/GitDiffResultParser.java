/*
 * Reads a diff listing once in the constructor and sorts its lines into added, modified and
 * deleted lists. Each line is kept twice: as its full path, and as the file name alone. The
 * getters return these lists directly, so a caller's changes show up in the parser. main prints
 * the file names of each category, comma-separated.
 */
package com.ibm.wle.pkgtools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GitDiffResultParser {
    private List<String> adds = new ArrayList<String>();
    private List<String> modifies = new ArrayList<String>();
    private List<String> deletes = new ArrayList<String>();

    private List<String> addsShort = new ArrayList<String>();
    private List<String> modifiesShort = new ArrayList<String>();
    private List<String> deletesShort = new ArrayList<String>();

    /**
     * Only the first character picks the category, and substring(2) assumes the status letter is
     * followed by exactly one separator, e.g. "M\tsrc/a/B.java" gives "src/a/B.java".
     */
    public GitDiffResultParser(String file) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String l = null;
            while ((l = br.readLine()) != null) {
                l = l.trim();
                if (l.startsWith("M")) {
                    modifies.add(l.substring(2));
                    modifiesShort.add(getShort(l));
                }
                if (l.startsWith("A")) {
                    adds.add(l.substring(2));
                    addsShort.add(getShort(l));
                }
                if (l.startsWith("D")) {
                    deletes.add(l.substring(2));
                    deletesShort.add(getShort(l));
                }
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Returns the text after the last "/", e.g. "M src/a/B.java" gives "B.java"; without a slash
     * it drops the two-character status prefix instead.
     */
    private String getShort(String lname) {
        int idx = lname.lastIndexOf('/');
        if (idx >= 0) {
            return lname.substring(idx + 1);
        } else {
            return lname.substring(2);
        }
    }

    /**
     * @return the adds
     */
    public List<String> getAdds() {
        // Returns the internal list itself, not a copy.
        return adds;
    }

    /**
     * @return the modifies
     */
    public List<String> getModifies() {
        return modifies;
    }

    /**
     * @return the deletes
     */
    public List<String> getDeletes() {
        return deletes;
    }

    /**
     * @return the addsShort
     */
    public List<String> getAddsShort() {
        return addsShort;
    }

    /**
     * @return the modifiesShort
     */
    public List<String> getModifiesShort() {
        return modifiesShort;
    }

    /**
     * @return the deletesShort
     */
    public List<String> getDeletesShort() {
        return deletesShort;
    }

    /**
     * args[0] must be the listing file; there is no argument check.
     */
    public static void main(String[] args) throws IOException {
        GitDiffResultParser parser = new GitDiffResultParser(args[0]);

        StringBuilder sb = new StringBuilder();
        for (String add : parser.getAddsShort()) {
            // A separator goes before every name except the first, so an empty category prints an
            // empty line.
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(add);
        }
        System.out.print("added: ");
        System.out.println(sb);

        sb = new StringBuilder();
        for (String modify : parser.getModifiesShort()) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(modify);
        }
        System.out.print("modified: ");
        System.out.println(sb);

        sb = new StringBuilder();
        for (String del : parser.getDeletesShort()) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(del);
        }
        System.out.print("deleted: ");
        System.out.println(sb);

    }

}
