/*
 * Stand-in for the platform class kd.bos.entity.Tips: a hint attached to a control or column.
 * Here it just holds the hint type and its text.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

	private String type;
	private LocaleString content;

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(LocaleString content) {
		this.content = content;
	}
}
