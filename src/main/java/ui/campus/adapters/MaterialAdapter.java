/*
 * Shows each material as a row inflated from material_list_item, filling one text view with its
 * subject and another with its category. Rows are reused when the list passes one back, so both
 * texts are set on every call and overwrite the values of the material previously shown. The
 * materials list is swapped in whole by setMaterials and read by position in getItem and getView.
 */
package ui.campus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Material;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends BaseAdapter {

    private List materials = new ArrayList();
    private final LayoutInflater inflater;

    public MaterialAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Material getItem(int position) {
        return (Material) this.materials.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setMaterials(List materials) {
        this.materials = materials;
    }

    @Override
    public int getCount() {
        return materials.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            // Inflating with a null parent means the layout params on the row's root element are
            // not applied by the inflater.
            view = inflater.inflate(R.layout.material_list_item, null);
        }

        // Fetched by position on every bind, so a replaced list takes effect on the next redraw.
        Material m = (Material) this.materials.get(position);

        TextView subjectText = (TextView) view.findViewById(2131296945);
        subjectText.setText(m.subject);

        TextView categoryText = (TextView) view.findViewById(2131296943);
        categoryText.setText(m.category);

        return view;
    }
}
