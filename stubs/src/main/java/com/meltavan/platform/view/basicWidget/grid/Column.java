// Stand-in for the host platform: Column, a grid column, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget.grid;

/** A grid column: its name, label and display attributes, all kept as the text the callers set. */
public class Column {

	private String name;
	private String label;
	private String accrcol;
	private String accuracy;
	private String align;
	private String attr;
	private String blank;
	private String color;
	private String fomula;
	private String format;
	private String hidden;
	private String hj;
	private String ignore;
	private String lock;
	private String minwidth;
	private String referWidgets;
	private String sort;
	private String type;
	private String url;
	private String validator;
	private String viid;
	private String width;
	// the formId and fetcher of setPersistValueFetcher
	private String fetcherFormId;
	private Object valueFetcher;

	public Column(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getAccrcol() {
		return accrcol;
	}

	public void setAccrcol(String accrcol) {
		this.accrcol = accrcol;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getBlank() {
		return blank;
	}

	public void setBlank(String blank) {
		this.blank = blank;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFomula() {
		return fomula;
	}

	public void setFomula(String fomula) {
		this.fomula = fomula;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getHidden() {
		return hidden;
	}

	public void setHidden(String hidden) {
		this.hidden = hidden;
	}

	public String getHj() {
		return hj;
	}

	public void setHj(String hj) {
		this.hj = hj;
	}

	public String getIgnore() {
		return ignore;
	}

	public void setIgnore(String ignore) {
		this.ignore = ignore;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public String getMinwidth() {
		return minwidth;
	}

	public void setMinwidth(String minwidth) {
		this.minwidth = minwidth;
	}

	public String getReferWidgets() {
		return referWidgets;
	}

	public void setReferWidgets(String referWidgets) {
		this.referWidgets = referWidgets;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getValidator() {
		return validator;
	}

	public void setValidator(String validator) {
		this.validator = validator;
	}

	public String getViid() {
		return viid;
	}

	public void setViid(String viid) {
		this.viid = viid;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	/** The fixed options of the column's cells (e.g. a StaticFetcher), for the form formId. */
	public void setPersistValueFetcher(String formId, Object fetcher) {
		this.fetcherFormId = formId;
		this.valueFetcher = fetcher;
	}

	/** A copy with the same attributes. */
	public Column copy() {
		Column c = new Column(name, label);
		c.accrcol = accrcol;
		c.accuracy = accuracy;
		c.align = align;
		c.attr = attr;
		c.blank = blank;
		c.color = color;
		c.fomula = fomula;
		c.format = format;
		c.hidden = hidden;
		c.hj = hj;
		c.ignore = ignore;
		c.lock = lock;
		c.minwidth = minwidth;
		c.referWidgets = referWidgets;
		c.sort = sort;
		c.type = type;
		c.url = url;
		c.validator = validator;
		c.viid = viid;
		c.width = width;
		c.fetcherFormId = fetcherFormId;
		c.valueFetcher = valueFetcher;
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name)).append('(').append(label);
		if (accrcol != null) {
			sb.append(" accrcol=").append(accrcol);
		}
		if (accuracy != null) {
			sb.append(" accuracy=").append(accuracy);
		}
		if (align != null) {
			sb.append(" align=").append(align);
		}
		if (attr != null) {
			sb.append(" attr=").append(attr);
		}
		if (blank != null) {
			sb.append(" blank=").append(blank);
		}
		if (color != null) {
			sb.append(" color=").append(color);
		}
		if (fomula != null) {
			sb.append(" fomula=").append(fomula);
		}
		if (format != null) {
			sb.append(" format=").append(format);
		}
		if (hidden != null) {
			sb.append(" hidden=").append(hidden);
		}
		if (hj != null) {
			sb.append(" hj=").append(hj);
		}
		if (ignore != null) {
			sb.append(" ignore=").append(ignore);
		}
		if (lock != null) {
			sb.append(" lock=").append(lock);
		}
		if (minwidth != null) {
			sb.append(" minwidth=").append(minwidth);
		}
		if (referWidgets != null) {
			sb.append(" referWidgets=").append(referWidgets);
		}
		if (sort != null) {
			sb.append(" sort=").append(sort);
		}
		if (type != null) {
			sb.append(" type=").append(type);
		}
		if (url != null) {
			sb.append(" url=").append(url);
		}
		if (validator != null) {
			sb.append(" validator=").append(validator);
		}
		if (viid != null) {
			sb.append(" viid=").append(viid);
		}
		if (width != null) {
			sb.append(" width=").append(width);
		}
		return sb.append(')').toString();
	}
}
