/*
 * Robolectric tests of the stock move screen for take-in, transfer and take-out. Each test seeds a
 * firm, opens the screen from the drawer and fills it by picking list rows, typing or feeding back
 * scan results. It then presses transfer and checks the stock labels and the asset, consumable and
 * trans tables. The fields firm, main and screen are shared by the helpers, so seed must run
 * before open, and open before any helper that reads screen. Stock labels change after the click,
 * so they are awaited through waitShows instead of being read at once.
 */
package com.lorrerex.inventory;

import static com.lorrerex.inventory.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StockMoveTest {

    /**
     * Firm id set by seed; row ids here are this id, an underscore and the code, so assertions can
     * find this test's rows.
     */
    private String firm;
    /**
     * Null until the first open signs in; later opens in the same test reuse it.
     */
    private ActivityMain main;
    /**
     * View of the current FragmentItemTransaction, replaced by each open.
     */
    private View screen;

    @Test
    public void takeInRegistersSerialAndAddsConsumable() throws Exception {
        seed();
        open(R.string.opTakeIn);
        pick(R.id.cardFromLoc, "PRV1");
        pick(R.id.cardToLoc, "WH1");
        pick(R.id.cardItem, "DRILL");
        // A serial-numbered item shows the serial row and hides the quantity row; picking SCREW
        // below flips both.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lLSerial).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lLConsumable).getVisibility());
        waitShows(R.id.txtItemStock, 1);
        waitShows(R.id.txtToLocStock, 1);
        type(R.id.eTxtSerial, "SN9");
        // Taking in SN9 raises DRILL's stock and WH1's stock from 1 to 2, and the new asset takes
        // the item's price and currency.
        transfer();
        waitShows(R.id.txtItemStock, 2);
        waitShows(R.id.txtToLocStock, 2);
        assertEquals("WH1", value("select location from asset where asset_id=?", firm + "_SN9"));
        assertEquals("DRILL 12.50 TRY", value("select concat_ws(' ', itemnum, unit_price, currency_code) from asset where asset_id=?", firm + "_SN9"));
        assertEquals("PRV1>WH1", value("select concat(from_location,'>',to_location) from asset_trans where asset_id=?", firm + "_SN9"));

        pick(R.id.cardItem, "SCREW");
        assertEquals(View.GONE, screen.findViewById(R.id.lLSerial).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lLConsumable).getVisibility());
        waitShows(R.id.txtToLocStock, 10);
        type(R.id.eTxtQuantity, "3");
        transfer();
        // SCREW at WH1 goes from 10 to 10 + 3 = 13, with one consumable_trans row of 3.
        waitShows(R.id.txtToLocStock, 13);
        assertEquals("13", value("select quantity from consumable where consumable_id=? and location='WH1'", firm + "_SCREW"));
        assertEquals("PRV1>WH1:3", value("select concat(from_location,'>',to_location,':',quantity) from consumable_trans where consumable_id=?", firm + "_SCREW"));
    }

    @Test
    public void transferMovesQuantityBetweenWarehouses() throws Exception {
        seed();
        open(R.string.opTransfer);
        pick(R.id.cardItem, "SCREW");
        pick(R.id.cardFromLoc, "WH1");
        pick(R.id.cardToLoc, "WH2");
        waitShows(R.id.txtFromLocStock, 10);
        // WH2 starts at 0 because it holds no SCREW row; moving 4 of 10 leaves WH1 at 6 and WH2 at
        // 4.
        waitShows(R.id.txtToLocStock, 0);
        type(R.id.eTxtQuantity, "4");
        transfer();
        waitShows(R.id.txtFromLocStock, 6);
        waitShows(R.id.txtToLocStock, 4);
        assertEquals("6", value("select quantity from consumable where consumable_id=? and location='WH1'", firm + "_SCREW"));
        assertEquals("4", value("select quantity from consumable where consumable_id=? and location='WH2'", firm + "_SCREW"));
        assertEquals("WH1>WH2:4", value("select concat(from_location,'>',to_location,':',quantity) from consumable_trans where consumable_id=?", firm + "_SCREW"));
    }

    @Test
    public void takeOutMovesAssetToClient() throws Exception {
        seed();
        open(R.string.opTakeOut);
        pick(R.id.cardItem, "DRILL");
        pick(R.id.cardFromLoc, "WH1");
        pick(R.id.cardToLoc, "CLI1");
        waitShows(R.id.txtItemStock, 1);
        waitShows(R.id.txtFromLocStock, 1);
        type(R.id.eTxtSerial, "SN1");
        transfer();
        // SN1 leaves WH1 for the client, and the item stock is expected to fall to 0 as well, so
        // an asset at the client is not counted in it.
        waitShows(R.id.txtItemStock, 0);
        waitShows(R.id.txtFromLocStock, 0);
        assertEquals("CLI1", value("select location from asset where asset_id=?", firm + "_SN1"));
        assertEquals("WH1>CLI1", value("select concat(from_location,'>',to_location) from asset_trans where asset_id=?", firm + "_SN1"));
    }

    /** GAPS.md slip 6: the typed serial stays in the field after its lookup. */
    @Test
    public void typedSerialLookupFillsItemAndSourceThenTransfers() throws Exception {
        seed();
        open(R.string.opTransfer);
        type(R.id.eTxtSerial, "SN1");
        // The find icon looks up the typed serial and must fill the item and source location and
        // show the source row.
        screen.findViewById(R.id.imViewFindAsset).performClick();
        waitShows(R.id.txtFromLocStock, 1);
        assertEquals("SN1", text(R.id.eTxtSerial));
        assertEquals("DRILL", text(R.id.txtItemSku));
        assertEquals("WH1", text(R.id.txtFromLocCode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rLFromLoc).getVisibility());
        pick(R.id.cardToLoc, "WH2");
        transfer();
        waitShows(R.id.txtToLocStock, 1);
        assertEquals("WH2", value("select location from asset where asset_id=?", firm + "_SN1"));
        assertEquals("WH1>WH2", value("select concat(from_location,'>',to_location) from asset_trans where asset_id=?", firm + "_SN1"));
    }

    @Test
    public void scansFillSerialAndItem() throws Exception {
        seed();
        // Camera permission is granted before any scan icon is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(R.string.opTakeOut);
        // An unknown code must show itemSkuNotFound; a known code then loads the item and its
        // stock.
        scan(R.id.imViewBarcodeItemSku, "NOSUCH");
        waitUntil(() -> showsText(main, main.getString(R.string.itemSkuNotFound)));
        scan(R.id.imViewBarcodeItemSku, "SCREW");
        waitShows(R.id.txtItemStock, 10);
        assertEquals("Screws", text(R.id.txtDescription));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lLConsumable).getVisibility());
        // Scanning a serial fills the same fields as the typed lookup in the test above.
        scan(R.id.imViewBarcode, "SN1");
        waitShows(R.id.txtFromLocStock, 1);
        assertEquals("SN1", text(R.id.eTxtSerial));
        assertEquals("DRILL", text(R.id.txtItemSku));
        assertEquals("WH1", text(R.id.txtFromLocCode));
    }

    @Test
    public void refusesIncompleteSelections() throws Exception {
        seed();
        open(R.string.opTransfer);
        // Each refusal is reached by filling one more field: no item, no source, no target, then
        // the same place on both sides; none of them may write a consumable_trans row.
        refused(R.string.validProductSelection);
        pick(R.id.cardItem, "SCREW");
        type(R.id.eTxtQuantity, "1");
        refused(R.string.validFromLoc);
        pick(R.id.cardFromLoc, "WH1");
        refused(R.string.validToLoc);
        pick(R.id.cardToLoc, "WH1");
        refused(R.string.validFromAndToLoc);
        assertEquals("0", value("select count(*) from consumable_trans where firm_id=?", firm));
    }

    @Test
    public void refusesBadSerials() throws Exception {
        seed();
        open(R.string.opTakeIn);
        pick(R.id.cardItem, "DRILL");
        pick(R.id.cardFromLoc, "PRV1");
        pick(R.id.cardToLoc, "WH1");
        transfer();
        // An empty serial is reported as an error on eTxtSerial, not as a shown message.
        assertEquals(main.getString(R.string.validSerialNumber), ((EditText) screen.findViewById(R.id.eTxtSerial)).getError());
        type(R.id.eTxtSerial, "SN1");
        // SN1 already exists, so taking it in again is refused.
        refused(R.string.serialAlreadyUsed);

        open(R.string.opTransfer);
        pick(R.id.cardItem, "DRILL");
        pick(R.id.cardFromLoc, "WH2");
        pick(R.id.cardToLoc, "WH1");
        type(R.id.eTxtSerial, "SN1");
        // SN1 sits at WH1, so moving it out of WH2 is refused; the asset stays put and no
        // asset_trans row is written.
        refused(R.string.serialNotFound);
        assertEquals("WH1", value("select location from asset where asset_id=?", firm + "_SN1"));
        assertEquals("0", value("select count(*) from asset_trans where firm_id=?", firm));
    }

    @Test
    public void refusesBadQuantities() throws Exception {
        seed();
        open(R.string.opTakeOut);
        pick(R.id.cardItem, "SCREW");
        pick(R.id.cardFromLoc, "WH1");
        pick(R.id.cardToLoc, "CLI1");
        EditText quantity = (EditText) screen.findViewById(R.id.eTxtQuantity);
        // Each case pairs an input with the error it must set on the quantity field: empty and 2.5
        // are not integers, and 0 is not a valid amount.
        Object[][] cases = {{"", R.string.validQuantityInteger}, {"2.5", R.string.validQuantityInteger}, {"0", R.string.validQuantity}};
        for (Object[] c : cases) {
            type(R.id.eTxtQuantity, (String) c[0]);
            transfer();
            // The input is the assertion message, so a failure names its case.
            assertEquals((String) c[0], main.getString((Integer) c[1]), String.valueOf(quantity.getError()));
        }
        // 11 exceeds the 10 SCREW at WH1, so it is refused and the stored quantity stays 10.
        type(R.id.eTxtQuantity, "11");
        refused(R.string.quantityNotFound);
        assertEquals("10", value("select quantity from consumable where consumable_id=? and location='WH1'", firm + "_SCREW"));
        assertEquals("0", value("select count(*) from consumable_trans where firm_id=?", firm));
    }

    /** Warehouses WH1, WH2, provider PRV1, client CLI1; DRILL (serial SN1 at WH1), SCREW (10 at WH1). */
    private void seed() throws Exception {
        firm = newFirm();
        // Each pair is a location code and its location_type, parsed to an int on insert.
        String[][] places = {{"WH1", "0"}, {"WH2", "0"}, {"PRV1", "1"}, {"CLI1", "2"}};
        for (String[] p : places) {
            exec("insert into location (firm_id, location_id, location_code, location_description, location_type) values (?, ?, ?, ?, ?)",
                    firm, firm + "_" + p[0], p[0], p[0] + " place", Integer.parseInt(p[1]));
        }
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered, unit_price, currency_code) values (?, ?, 'DRILL', 'Drill', 1, 12.5, 'TRY')",
                firm, firm + "_DRILL");
        exec("insert into item (firm_id, item_id, itemnum, description, serial_numbered, unit_price, currency_code) values (?, ?, 'SCREW', 'Screws', 0, 0.5, 'TRY')",
                firm, firm + "_SCREW");
        exec("insert into asset (firm_id, asset_id, assetnum, itemnum, location) values (?, ?, 'SN1', 'DRILL', 'WH1')", firm, firm + "_SN1");
        exec("insert into consumable (firm_id, consumable_id, itemnum, location, quantity) values (?, ?, 'SCREW', 'WH1', 10)", firm, firm + "_SCREW");
    }

    /** Signs in (once) and opens the drawer row with this label. */
    private void open(int label) {
        if (main == null) {
            main = openMain(firm);
        }
        // The earlier view is kept so the wait ends only when a new view of the tagged fragment
        // exists, since a second open reuses the same tag.
        final View before = screen;
        android.support.v7.widget.RecyclerView menu = main.findViewById(R.id.recyclerMenu);
        // Scrolling to position 10 lets the RecyclerView bind the lower rows so findText can reach
        // the label.
        menu.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        ((View) findText(menu, main.getString(label)).getParent()).performClick();
        waitUntil(() -> shown() != null && shown().isResumed() && shown().getView() != before);
        screen = shown().getView();
        // Advances the main looper clock by 300 ms so work the screen posts with a delay of up to
        // that has run before the test uses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private android.support.v4.app.Fragment shown() {
        return main.getSupportFragmentManager().findFragmentByTag("FragmentItemTransaction");
    }

    /** Taps a card, picks the row showing this code in ActivityResultList and hands its result back. */
    private void pick(int card, String code) {
        screen.findViewById(card).performClick();
        // The card starts ActivityResultList for a result; the test builds that activity from the
        // intent itself, clicks the row and passes its result code and intent back to main through
        // receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final ActivityResultList list = Robolectric.buildActivity(ActivityResultList.class, started.intent).setup().get();
        // Rows appear only after the list loads, so the row with this code is awaited before its
        // card is clicked.
        waitUntil(() -> findText(list.findViewById(R.id.listView), code) != null);
        rowCard(list.findViewById(R.id.listView), code).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a scan icon and hands back the code as the scanner does. */
    private void scan(int icon, String code) {
        screen.findViewById(icon).performClick();
        // Checks that the icon started ActivityBarcode, then returns SUCCESS with a Barcode whose
        // displayValue is the code, under the barcode extra.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityBarcode.class.getName(), started.intent.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        shadowOf(main).receiveResult(started.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("barcode", barcode));
    }

    /**
     * Only sets the text; nothing is idled here, since the transfer and click helpers idle
     * afterwards.
     */
    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void transfer() {
        // Idles after the click so validation and the start of the move have run before any check.
        screen.findViewById(R.id.btnTransfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses transfer and waits until main shows this message.
     */
    private void refused(int message) {
        transfer();
        waitUntil(() -> showsText(main, main.getString(message)));
    }

    private void waitShows(int id, int stock) {
        // A stock label reads the itemStock text, a space and the count, such as that text
        // followed by " 10", and must also be visible.
        String expected = main.getString(R.string.itemStock) + " " + stock;
        waitUntil(() -> screen.findViewById(id).getVisibility() == View.VISIBLE && expected.equals(text(id)));
    }
}
