/*
 * Collects variable bindings in insertion order for SnmpProtocol.setOIDs, which streams them into
 * a SET PDU; the add overloads turn a dotted OID plus a string or int into a typed binding.
 */
package jp.co.sysarex.protocol.snmp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Stream;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP情報設定用のクラス
 */
public class SnmpValues implements Iterable<VariableBinding> {
	private ArrayList<VariableBinding> list;
	
	public SnmpValues() {
		list=new ArrayList<>();
	}

	public void add(String oid,String value) {
		add(new VariableBinding(new OID(oid), new OctetString(value)));
	}

	public void add(String oid,int value) {
		add(new VariableBinding(new OID(oid), new Integer32(value)));
	}
	
	/**
	 * A binding with only an OID carries a null value, the form used for read requests.
	 */
	public void add(String oid) {
		add(new VariableBinding(new OID(oid)));
	}
	public void add(VariableBinding value) {
		list.add(value);
	}

	@Override
	public Iterator<VariableBinding> iterator() {
		return list.iterator();
	}
	
	public Stream<VariableBinding> stream() {
		return list.stream();
	}
	
	public String[] getOIDs() {
		// Returns the OIDs as dotted strings in the order they were added.
		return list.stream().map(e -> e.getOid().toDottedString()).toArray(i -> new String[i]);
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SnmpValues) {
			// Equal only when both hold equal bindings in the same order.
			return list.equals(((SnmpValues)o).list);
		}
		return false;
	}
	
}
