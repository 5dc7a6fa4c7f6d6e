/*
 * Plain id-and-name holder; TOC holds the same pair but spells its accessor getSectionID, so any
 * mapping between them must match each spelling.
 */
package fensatec.android.objects;

/**
 * One section of an issue's table of contents.
 */
public class Section {
	private int SectionId;
	private String SectionName;

	public int getSectionId() {
		return SectionId;
	}

	public void setSectionId(int sectionId) {
		this.SectionId = sectionId;
	}

	public String getSectionName() {
		return SectionName;
	}

	public void setSectionName(String sectionName) {
		this.SectionName = sectionName;
	}
}
