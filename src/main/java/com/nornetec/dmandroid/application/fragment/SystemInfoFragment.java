/*
 * Lists system details: three values from SystemUtils' debug map, followed by the text of each
 * system info node from a ResultDocument, shown as plain list rows.
 */
package com.nornetec.dmandroid.application.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.model.resultpackage.ResultDocument;
import com.nornetec.dmandroid.application.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

public class SystemInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.systeminfo, container, false);

        List<String> listItems = new ArrayList<String>();

        Map<String, String> debugInfo = SystemUtils.extractDebugInfo(getActivity());

        // A key missing from the map appears as "null" in the row text.
        listItems.add("cpu cores: " + debugInfo.get("cpucores"));
        listItems.add("available memory: " + debugInfo.get("availablememory"));
        listItems.add("running processes: " + debugInfo.get("processes"));

        // Built with the activity and a null second argument just to read its system info nodes.
        ResultDocument doc = new ResultDocument(getActivity(), null);


        NodeList childNodes = doc.getSystemInfoNodes();

        // Each node's full text content becomes one row, in node order.
        for (int i = 0; i < childNodes.getLength(); i++) {
            listItems.add(childNodes.item(i).getTextContent());
        }

        ListView systemInfoList = (ListView) view.findViewById(R.id.systemInfoList);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listItems);

        systemInfoList.setAdapter(adapter);

        return view;
    }
}
