package com.rentalia.yingyuword.entity;

import java.util.List;

/**
 * Response wrapper for the category tree: grades, each with its books, each book with its units.
 * Books and units carry a display name and a selected flag the category screen sets; the flag is
 * not part of the JSON.
 */
public class StudyCategoryInfo {
    private int status;
    private String message;
    private List<StudyGrade> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<StudyGrade> getData() {
        return data;
    }

    /**
     * One grade. The category screen picks from its books and their units.
     */
    public static class StudyGrade {
        private String gradeName;
        private List<StudyBook> studyBooks;

        public String getGradeName() {
            return gradeName;
        }

        public List<StudyBook> getStudyBooks() {
            return studyBooks;
        }
    }

    public static class StudyBook {
        private int id;
        private String name;
        private List<StudyUnit> studyUnits;
        /**
         * Set by the category screen and never read from JSON, so it is false on every parsed
         * book.
         */
        private boolean selected;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<StudyUnit> getStudyUnits() {
            return studyUnits;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Only this book's flag changes; keeping one selection across books is up to the caller.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public static class StudyUnit {
        private int id;
        private String name;
        /**
         * Screen-only flag, false on every parsed unit.
         */
        private boolean selected;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Only this unit's flag changes; the caller clears the others.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
