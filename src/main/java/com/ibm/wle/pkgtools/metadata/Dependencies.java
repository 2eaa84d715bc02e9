package com.ibm.wle.pkgtools.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p
 * >Java class for Dependencies complex type.</p>
 * 
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * <complexType name="Dependencies">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="prerequisite" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="exclusionRequisite" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependencies", namespace = "http://www.ibm.com/wle/installer/", propOrder = {
		"prerequisite", "exclusionRequisite" })
public class Dependencies {

	// Both lists are optional and repeatable. Each stays null until its element is read or its
	// getter runs, and an empty list marshals to no elements.
	protected List<String> prerequisite;	//This is a list of pre-req
	protected List<String> exclusionRequisite;		//This is a list of exclusion-req
	
	/**
	 * Gets the value of the prerequisite property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE>
	 * method for the prerequisite property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPrerequisite().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getPrerequisite() {
		// Created on first use because there is no setter; callers add to the returned live list.
		if (prerequisite == null) {
			prerequisite = new ArrayList<String>();
		}
		return this.prerequisite;
	}

	/**
	 * Gets the value of the exclusionRequisite property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE>
	 * method for the exclusionRequisite property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getExclusionRequisite().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getExclusionRequisite() {
		if (exclusionRequisite == null) {
			exclusionRequisite = new ArrayList<String>();
		}
		return this.exclusionRequisite;
	}

}
