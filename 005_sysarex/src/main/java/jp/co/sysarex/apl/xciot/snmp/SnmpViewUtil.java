/*
 * Turns a list of SNMP variable bindings into a JSON tree for display. createHierarchyJsonBinary
 * first folds every OID into nested maps keyed by each arc number, with the binding's Variable as
 * the leaf. createRecord then walks those maps recursively, emitting one record per node with its
 * dotted OID, MIB name, and either child records or the typed value. Jackson serializes the
 * top-level record list to bytes.
 */
package jp.co.sysarex.apl.xciot.snmp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.protocol.snmp.SnmpProtocol;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP view用Util.
 */
public class SnmpViewUtil {
    /**
     * パケットデータからハイラーキー情報（JSON形式）に変換する.
     * @param vbs パケットデータ
     * @return ハイラーキー情報（JSON形式）
     */
    @SuppressWarnings("unchecked")
    public static byte[] createHierarchyJsonBinary(List<VariableBinding> vbs) {
        ArrayList<Object> array = new ArrayList<Object>();
        // rootMap holds the first arc of every OID, and map is the cursor that moves down one
        // level per arc.
        Map<Integer, Object> rootMap = new HashMap<Integer, Object>();
        Map<Integer, Object> map = rootMap;

        if (vbs != null) {
            for (int i = 0; i < vbs.size(); i++) {
                VariableBinding v = vbs.get(i);
                OID oid = v.getOid();

                int[] oids = oid.toIntArray();
                for (int j = 0; j < oids.length; j++) {
                    int n = oids[j];
                    Object o = map.get(n);
                    if (o == null) {
                        Map<Integer, Object> newMap = new HashMap<Integer, Object>();
                        // On the last arc the Variable is stored as the leaf; otherwise a new map
                        // is inserted for the deeper arcs. For OIDs 1.3.6 and 1.3.7 the result is
                        // {1:{3:{6:var,7:var}}}.
                        if (oids.length - 1 <= j) {
                            map.put(n, v.getVariable());
                        } else {
                            map.put(n, newMap);
                        }
                        map = newMap;
                    } else if (o instanceof Map) {
                        map = (Map<Integer, Object>) o;
                    }
                }
                // Reset to the root so the next OID is inserted from its first arc rather than
                // below the previous OID.
                map = rootMap;
            }
            for (int key : rootMap.keySet()) {
                Object o = createRecord(key, Integer.toString(key), rootMap.get(key));
                array.add(o);
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        byte[] bytes = null;
        try {
            // If serialization throws, the exception is dropped and null is returned. A null or
            // empty input yields the bytes of an empty JSON array.
            bytes = mapper.writeValueAsBytes(array);
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * {@link #createHierarchyJsonBinary} にて用いるレコード情報を生成.
     * @param oid 親階層の情報
     * @param data データ情報
     * @return 親階層情報を反映したレコード情報
     */
    private static Object createRecord(int key, String oid, Object data) {
        Map<String, Object> values = new HashMap<String, Object>();
        // The MIB name is looked up from the full dotted OID built so far, while key holds only
        // this node's own arc.
        values.put("name", SnmpProtocol.getMibName(oid));
        values.put("oid", oid);
        values.put("key", Integer.toString(key));
        if (data instanceof Map) {
            values.put("iconType", "icon-folder_beta");
            @SuppressWarnings("unchecked")
            Map<Integer, Object> map2 = (Map<Integer, Object>) data;
            List<Object> childList = new ArrayList<Object>();

            for (int k : map2.keySet()) {
                // Each child's OID extends its parent's, so under key 1 the record for arc 3 gets
                // oid "1.3" and its child gets "1.3.6".
                Object child = createRecord(k, new StringBuilder(oid).append(".").append(k).toString(), map2.get(k));
                childList.add(child);
            }
            values.put("childs", childList.toArray());
        } else if (data instanceof Variable) {
            values.put("iconType", "icon-box_01");
            Variable v = (Variable) data;
            values.put("type", v.getSyntaxString());

            if (data instanceof Integer32) {
                // Integer32 values are parsed from their text into a Long so they serialize as
                // JSON numbers. OctetString and other types are kept as strings.
                values.put("value", Long.parseLong(data.toString()));
            } else if (data instanceof OctetString) {
                values.put("value", data.toString());
            } else {
                values.put("value", v.toString());
            }
        }
        return values;
    }
}
