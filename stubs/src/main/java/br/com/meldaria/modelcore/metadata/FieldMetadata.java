// Stand-in for the ERP platform's data dictionary field metadata (name, type, size and screen flags of a field).
package br.com.meldaria.modelcore.metadata;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What the data dictionary knows of an entity field: name, description, user type ("I" integer,
 * "F" decimal, "S" text, "H" date/time, "D" date, "C" long text, "B" binary), size, the screen flags
 * and, for a field pointing to another entity, the search relation.
 */
public class FieldMetadata {

	/**
	 * The relation used to search a field's value in another entity.
	 */
	public static class SearchMetadata {

		private final String relationshipName;

		public SearchMetadata(String relationshipName) {
			this.relationshipName = relationshipName;
		}

		public String getRelationshipName() {
			return relationshipName;
		}
	}

	private final String name;
	private final String description;
	private final String userType;
	private final int size;
	private final boolean readOnly;
	private final boolean visible;
	private final SearchMetadata searchMetadata;
	private final Collection<FieldOption> options = new ArrayList<FieldOption>();

	public FieldMetadata(String name, String description, String userType, int size, boolean readOnly, boolean visible, SearchMetadata searchMetadata) {
		this.name = name;
		this.description = description;
		this.userType = userType;
		this.size = size;
		this.readOnly = readOnly;
		this.visible = visible;
		this.searchMetadata = searchMetadata;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUserType() {
		return userType;
	}

	public int getSize() {
		return size;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isVisible() {
		return visible;
	}

	/** @return whether the field is a yes/no flag (text of size 1 with options S and N). */
	public boolean isCheckBox() {
		if (!"S".equals(userType) || size != 1 || options.size() != 2) {
			return false;
		}
		boolean s = false;
		boolean n = false;
		for (FieldOption option : options) {
			s |= "S".equals(option.getValue());
			n |= "N".equals(option.getValue());
		}
		return s && n;
	}

	/** @return whether the field is long text. */
	public boolean isTextArea() {
		return "C".equals(userType);
	}

	public SearchMetadata getSearchMetadata() {
		return searchMetadata;
	}

	public Collection<FieldOption> getOptions() {
		return options;
	}
}
