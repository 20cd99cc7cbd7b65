/*
 * Draws one grade's books and units as rows in a LinearLayout and rebuilds every row from the
 * model's selected flags each time anything changes. The flags live on the book and unit objects
 * handed in by setBooks, so a flip made here and a flag set by the host both show on the next
 * redraw. Rows appear only once both setBooks and onCreateView have run, in either order.
 */
package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.entity.StudyCategoryInfo;
import com.rentalia.yingyuword.utils.DeviceUtils;

import java.util.List;

/**
 * 一个年级的课本和单元
 * One grade's books, each followed by its units. Tapping a row checks or unchecks it and tells the
 * host activity, which implements StudyCategoryListener and clears the previous choice in every
 * grade through clearSelectionById. A checked row is also shown selected, so the choice stays
 * visible when the check boxes are hidden.
 */
public class StudyCategoryFragment extends Fragment {

    /**
     * The host activity must implement this: each row click casts getActivity() to it.
     */
    public interface StudyCategoryListener {
        void onBookSelectionChanged(StudyCategoryInfo.StudyBook studyBook, boolean isChecked);

        void onUnitSelectionChanged(int unitId, boolean isChecked);
    }

    /**
     * Selected flags are read from and written to these items directly; no separate selection
     * state is kept.
     */
    private List<StudyCategoryInfo.StudyBook> books;
    /**
     * Read while rows are built, so a change shows only from the next redraw.
     */
    private boolean checkBoxVisible = true;
    private LinearLayout mListLayout;

    public void setBooks(List<StudyCategoryInfo.StudyBook> books) {
        this.books = books;
        // A restored page whose view is already built shows them at once.
        showBooks();
    }

    public void setCheckBoxVisible(boolean visible) {
        this.checkBoxVisible = visible;
    }

    /**
     * Unchecks each book or unit with this id in this grade, then redraws; a grade without the id
     * redraws unchanged, and before books arrive it returns at once.
     */
    public void clearSelectionById(int id) {
        if (books == null) {
            return;
        }
        for (StudyCategoryInfo.StudyBook book : books) {
            if (book.getId() == id) {
                book.setSelected(false);
            }
            if (book.getStudyUnits() == null) {
                continue;
            }
            for (StudyCategoryInfo.StudyUnit unit : book.getStudyUnits()) {
                if (unit.getId() == id) {
                    unit.setSelected(false);
                }
            }
        }
        showBooks();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_study_category, container, false);
        mListLayout = (LinearLayout) rootView.findViewById(R.id.category_list_layout);
        // Draws the rows here when setBooks already ran before the view existed.
        showBooks();
        return rootView;
    }

    private void showBooks() {
        // Returns quietly until both the view and the books exist; whichever arrives second
        // triggers the first drawing.
        if (mListLayout == null || books == null) {
            return;
        }
        // Every redraw starts from an empty layout, so rows never double up.
        mListLayout.removeAllViews();
        for (final StudyCategoryInfo.StudyBook book : books) {
            addRow(book.getName(), book.isSelected(), 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag flips before the listener runs, so the host sees the new state; the
                    // redraw comes after the host's call, once it may have cleared the previous
                    // choice.
                    book.setSelected(!book.isSelected());
                    ((StudyCategoryListener) getActivity()).onBookSelectionChanged(book, book.isSelected());
                    showBooks();
                }
            });
            if (book.getStudyUnits() == null) {
                continue;
            }
            for (final StudyCategoryInfo.StudyUnit unit : book.getStudyUnits()) {
                // Unit rows sit 24 dp further in than book rows, which get 0.
                addRow(unit.getName(), unit.isSelected(), 24, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unit.setSelected(!unit.isSelected());
                        ((StudyCategoryListener) getActivity()).onUnitSelectionChanged(unit.getId(), unit.isSelected());
                        showBooks();
                    }
                });
            }
        }
    }

    private void addRow(String name, boolean selected, int indentDp, View.OnClickListener listener) {
        View row = getLayoutInflater().inflate(R.layout.item_study_category, mListLayout, false);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.category_checkbox);
        // GONE lets the check box take no room, leaving the row's selected state to show the
        // choice.
        checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selected);
        ((TextView) row.findViewById(R.id.category_name_text)).setText(name);
        // The indent adds to the row layout's own left padding, converted from dp to pixels.
        row.setPadding(row.getPaddingLeft() + (int) DeviceUtils.dpToPx(getContext(), indentDp),
                row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
        row.setSelected(selected);
        row.setOnClickListener(listener);
        mListLayout.addView(row);
    }
}
