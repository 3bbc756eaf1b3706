/*
 * Holds a user's identity, login and postal contact fields as plain public strings, and
 * readFromXml sets every one of them in turn.
 */
package com.torrofen.printservice.data;

import org.w3c.dom.Element;

public class User {

	public String id;
	public String name;
	public String nick;
	public String email;
	public String login;
	public String password;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;

	/** Reads the child elements of an "owner" element, each named as the field it fills. */
	public void readFromXml(Element owner) {
		// A field becomes null when its element is missing or has no child node, so a partial
		// owner element clears the fields it lacks instead of keeping older values.
		id = XmlUtil.getFirstNodeValue(owner, "id");
		name = XmlUtil.getFirstNodeValue(owner, "name");
		nick = XmlUtil.getFirstNodeValue(owner, "nick");
		email = XmlUtil.getFirstNodeValue(owner, "email");
		login = XmlUtil.getFirstNodeValue(owner, "login");
		password = XmlUtil.getFirstNodeValue(owner, "password");
		phone = XmlUtil.getFirstNodeValue(owner, "phone");
		address = XmlUtil.getFirstNodeValue(owner, "address");
		city = XmlUtil.getFirstNodeValue(owner, "city");
		state = XmlUtil.getFirstNodeValue(owner, "state");
		zip = XmlUtil.getFirstNodeValue(owner, "zip");
		country = XmlUtil.getFirstNodeValue(owner, "country");
	}

}
