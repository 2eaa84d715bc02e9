package com.ibm.wle.pkgtools.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * 
 * <p>Java class for APARInstallation complex type.</p>
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="APARInstallation">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="fixPack" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="apar" type="{http://www.ibm.com/wle/installer/}APAR" maxOccurs="unbounded"/>
 *         <element name="dependencies" type="{http://www.ibm.com/wle/installer/}Dependencies" minOccurs="0"/>
 *         <element name="installedApar" type="{http://www.ibm.com/wle/installer/}APAR" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "APARInstallation", namespace = "http://www.ibm.com/wle/installer/", propOrder = {
		"fixPack", "apar", "dependencies", "installedApar" })
@XmlRootElement(name = "APARInstallation")
public class APARInstallation {

	// Field access means JAXB binds the fields directly, not the getters. propOrder fixes the
	// element order on output as fixPack, apar, dependencies, installedApar.
	@XmlElement(required = true)
	protected String fixPack;		//This is configuration fixpack
	
	// Required and repeatable. JAXB fills this list on unmarshal, and there is no setter.
	@XmlElement(required = true)
	protected List<APAR> apar;

	// Optional element; it stays null when absent from the XML.
	protected Dependencies dependencies;
	
	// Optional and repeatable. It stays null until the element is read or getInstalledApar is
	// called.
	protected List<APAR> installedApar; 	//The installed apar list

	/**
	 * Gets the value of the fixPack property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFixPack() {
		return fixPack;
	}

	/**
	 * Sets the value of the fixPack property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFixPack(String value) {
		this.fixPack = value;
	}

	/**
	 * Gets the value of the apar property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE>
	 * method for the apar property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getApar().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link APAR }
	 * 
	 * 
	 */
	public List<APAR> getApar() {
		// Created on first use so callers can add to it directly. An empty list marshals to no
		// elements, just like an absent one.
		if (apar == null) {
			apar = new ArrayList<APAR>();
		}
		return this.apar;
	}

	/**
	 * Gets the value of the dependencies property.
	 * 
	 * @return possible object is {@link Dependencies }
	 * 
	 */
	public Dependencies getDependencies() {
		return dependencies;
	}

	/**
	 * Sets the value of the dependencies property.
	 * 
	 * @param value
	 *            allowed object is {@link Dependencies }
	 * 
	 */
	public void setDependencies(Dependencies value) {
		this.dependencies = value;
	}

	/**
	 * Gets the value of the installedApar property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE>
	 * method for the installedApar property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInstalledApar().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link APAR }
	 * 
	 * 
	 */
	public List<APAR> getInstalledApar() {
		if (installedApar == null) {
			installedApar = new ArrayList<APAR>();
		}
		return this.installedApar;
	}

}
