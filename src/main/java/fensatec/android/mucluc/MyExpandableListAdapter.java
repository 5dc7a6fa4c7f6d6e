/*
 * Feeds an ExpandableListView from two parallel lists: sections as groups and, at the same index,
 * their table-of-contents entries as children. Group ids are section ids and child ids are TOC
 * ids, and both are declared stable, which lets a click handler look an entry up by id. Rows are
 * inflated once, reused through convertView, and only their text fields are reset. addItem can
 * grow the child lists one entry at a time for sections that are already present.
 */
package fensatec.android.mucluc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fensatec.android.hesman.R;
import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;

import java.util.ArrayList;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	// children.get(i) holds the table-of-contents entries of groups.get(i)
	private ArrayList<Section> groups = new ArrayList<Section>();
	private ArrayList<ArrayList<TOC>> children = new ArrayList<ArrayList<TOC>>();
	private Context context;

	public MyExpandableListAdapter(Context context) {
		this.context = context;
	}

	public MyExpandableListAdapter(Context context, ArrayList<Section> groups,
			ArrayList<ArrayList<TOC>> childList) {
		this.context = context;
		// Keeps the caller's list objects rather than copies, so the caller and the adapter share
		// them.
		this.groups = groups;
		this.children = childList;
	}

	/**
	 * The section must already be in groups, otherwise ClassNotFoundException is thrown. Child lists
	 * are added up to the section's group, so a section without entries gets an empty list.
	 */
	public void addItem(TOC toc) throws ClassNotFoundException {
		if (!findSection(this.groups, toc.getSectionID())) {
			throw new ClassNotFoundException("Section doesn't exist.");
		}

		Section section = this.getSectionInListById(this.groups,
				toc.getSectionID());

		// getSectionInListById returns the stored element itself, so indexOf finds its position.
		int index = this.groups.indexOf(section);

		// Pads with empty lists up to the section's index to keep children aligned with groups;
		// for example, index 2 with one existing child list adds two.
		while (this.children.size() < index + 1) {
			this.children.add(new ArrayList<TOC>());
		}

		this.children.get(index).add(toc);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		TOC toc = children.get(groupPosition).get(childPosition);
		// The TOC id becomes the child id that click listeners receive.
		return toc.getTocID();
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TOC toc = (TOC) getChild(groupPosition, childPosition);
		getGroup(groupPosition);

		// A non-null convertView is a recycled row; only a fresh row is inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.child_layout, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.txtPage);
		// String concatenation turns the int page number into text with a leading space.
		tv.setText(" " + toc.getPageNumber());

		TextView tv1 = (TextView) convertView.findViewById(R.id.txtTitle);
		tv1.setText(" " + toc.getTitle());
		return convertView;

	}

	public int getChildrenCount(int groupPosition) {
		// Needs a child list at every group index; a shorter children list throws
		// IndexOutOfBoundsException.
		return children.get(groupPosition).size();

	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);

	}

	public int getGroupCount() {
		return groups.size();

	}

	public long getGroupId(int groupPostion) {
		// Section ids serve as group ids; hasStableIds below declares that they do not change for
		// an item.
		return groups.get(groupPostion).getSectionId();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Section section = (Section) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.group_layout, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.group_title);
		tv.setText(" " + section.getSectionName());
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A linear scan over the sections that compares the long id with each int section id after
	 * widening.
	 */
	private boolean findSection(ArrayList<Section> array, long id) {
		boolean result = false;

		for (Section section : array) {
			if (id == section.getSectionId()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the first section with the id, or null when none matches; addItem calls it only
	 * after findSection has confirmed a match.
	 */
	private Section getSectionInListById(ArrayList<Section> array, long id) {
		Section result = null;

		for (Section section : array) {
			if (id == section.getSectionId()) {
				result = section;
				break;
			}
		}

		return result;
	}

}
