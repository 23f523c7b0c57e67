/*
 * Shows a small mock-up of an app screen for a setup topic. add picks a title and row labels for
 * the topic, translates each one, and builds them into a card. It then measures and draws the card
 * off screen into a bitmap, which it adds as an image. The image's content description is the
 * caption followed by every label, so screen readers can still read the picture. If the measured
 * height is out of range, the live card is added instead, and the caption is always placed below.
 * Topics without labels add nothing at all.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CompanionGuidePreview {
    /**
     * A source string that is looked up through CompanionLanguage.t before display.
     */
    private static final String TITLE = "Esempio della schermata";

    private CompanionGuidePreview() { }

    static void add(LinearLayout parent, CompanionSetup.Topic topic) {
        Context context = parent.getContext();
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        // Only the Arabic language code mirrors the mock-up.
        frame.setLayoutDirection("ar".equals(CompanionLanguage.code(context))
            ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        frame.setBackground(UiKit.surface(context, UiKit.CARD, UiKit.EDGE, 16));
        int pad = UiKit.dp(context, 12.0F);
        frame.setPadding(pad, pad, pad, pad);
        String[] labels;
        switch (topic) {
            case PERMISSIONS:
                labels = new String[]{"Autorizzazioni", "Microfono", "SMS", "Posizione"};
                break;
            case MENU:
                labels = new String[]{"Autorizzazioni", "Microfono", "SMS", "Posizione"};
                break;
            case CONTACTS:
                labels = new String[]{"Chi avvisare", "Destinatario 1 (obbligatorio)",
                    "Destinatario 2 (facoltativo)"};
                break;
            case WORD:
                labels = new String[]{"Il tuo codice segreto", "Codice (parole, senza numeri)", "Avanti"};
                break;
            case MIC:
                labels = new String[]{"Autorizzazioni", "Microfono", "Consenti"};
                break;
            case LOCATION:
                labels = new String[]{"Localizzazione", "Localizzazione accesa", "Accendi la localizzazione"};
                break;
            case LANGUAGE:
                labels = new String[]{"Scegli la lingua",
                    L10n.nativeName(CompanionLanguage.code(context)), "Avanti"};
                break;
            default:
                // Returns before touching parent, so an unlisted topic leaves the layout
                // unchanged.
                return;
        }
        String caption = CompanionLanguage.t(context, TITLE);
        // For PERMISSIONS this builds "Esempio della schermata. Autorizzazioni. Microfono. SMS.
        // Posizione", in translated form.
        StringBuilder description = new StringBuilder(caption);
        for (int i = 0; i < labels.length; i++) {
            String label = CompanionLanguage.t(context, labels[i]);
            description.append(". ").append(label);
            // The first label is the screen title at size 20. The others become boxed rows at size
            // 16, spaced by half the padding.
            TextView text = UiKit.text(frame, "", i == 0 ? 20 : 16);
            text.setText(label);
            if (i > 0) {
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                text.setBackground(UiKit.surface(context, UiKit.INK, UiKit.EDGE, 8));
                text.setPadding(pad, pad / 2, pad, pad / 2);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = pad / 2;
                text.setLayoutParams(lp);
            }
        }
        // The width is clamped to the range 160 to 900 pixels. For example, a 1080 px screen with
        // a 36 px padding gives 1080 − 144 = 936, which is capped to 900.
        int width = Math.min(900, Math.max(160, context.getResources().getDisplayMetrics()
            .widthPixels - pad * 4));
        // The width is fixed exactly while the height is left free, so the measured height
        // reflects all the rows.
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = frame.getMeasuredHeight();
        // The height is checked before allocating the bitmap. A height of zero or 2000 pixels or
        // more falls back to adding the live card.
        if (height > 0 && height < 2000) {
            // The card has no parent, so it must be laid out by hand before draw can paint
            // anything.
            frame.layout(0, 0, width, height);
            Bitmap diagram = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.draw(new Canvas(diagram));
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(diagram);
            // The bitmap holds no readable text, so this spoken description is the only accessible
            // version of the labels.
            image.setContentDescription(description);
            parent.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            parent.addView(frame);
        }
        // Legenda textual sob a miniatura.
        UiKit.text(parent, "", 14).setText(caption);
    }
}
