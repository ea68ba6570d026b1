/*
 * Declares the operations every ASN.1 value type here offers: tag queries, header size, text form,
 * XML and byte serialization, comparison and typed conversion.
 */
package com.welrelix.asn1;

import org.w3c.dom.Element;

public interface Quantum
{
    
    public byte getType();

    public boolean isContextSpecific();

    public boolean isContextDefine();
    
    public int getPrefixSize();
    
    public String toPrintableString() throws Asn1Exception;
    
    public void serialize(Element parent) throws Asn1Exception;
    
    public byte[] serialize() throws Asn1Exception;
    
    public boolean equals(Quantum quantum);
    
    public <T extends Quantum> T asType();
    
}
