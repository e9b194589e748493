// Stand-in for the host platform: FlatButton, a toolbar button, only what the plug-ins call.
package com.meltavan.platform.view.basicWidget;

/** A button: name, caption, image, width and the script run on click. */
public class FlatButton {

	private String name;
	private String caption;
	private String img;
	private String onclick;
	private String width;

	public void setName(String name) {
		this.name = name;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return "button " + name + " '" + caption + "' img=" + img + " width=" + width + " onclick=" + onclick;
	}
}
