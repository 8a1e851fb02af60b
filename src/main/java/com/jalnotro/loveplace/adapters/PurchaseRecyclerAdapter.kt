/*
 * Shows billing products as cells with a title, the price on a button and an image looked up by
 * SKU. A button tap passes that product's `SkuDetails` to the `PurchaseRecyclerListener`.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.PurchaseRecyclerListener
import com.jalnotro.loveplace.objects.PurchaseUtils
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails

class PurchaseRecyclerAdapter(var c: Context, var products: List<SkuDetails>, var listener: PurchaseRecyclerListener) : RecyclerView.Adapter<PurchaseRecyclerAdapter.PurchaseViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder {
        val view = LayoutInflater.from(c).inflate(R.layout.layout_purchase_item, parent, false)
        return PurchaseViewHolder(view)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {

        val product = products[position]

        // Removes the " (Love Place)" text from product titles, so "Gold (Love Place)" is shown as
        // "Gold".
        holder.itemView.findViewById<TextView>(R.id.purchaseLabel).text = product.title().replace(" (Love Place)", "")
        val purchaseButton = holder.itemView.findViewById<MaterialButton>(R.id.purchasePrice)
        // The price text is shown exactly as `SkuDetails` gives it, with no local formatting.
        purchaseButton.text = product.price()

        System.out.print(product.sku())
        // Only SKUs present in the `PurchaseUtils` image map set an image; for any other SKU the
        // `ImageView` is left as it is.
        PurchaseUtils.getImagesMap()[product.sku()]?.let { holder.itemView.findViewById<ImageView>(R.id.purchaseImage).setImageResource(it) }

        purchaseButton.setOnClickListener {
            listener.onProductPurchase(product)
        }

    }

    class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
