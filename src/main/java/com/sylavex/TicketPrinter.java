/*
 * Chooses which receipts to handle for a finished transaction, and in what order, from the
 * request's accepted or refused print flags. For each non-empty ticket it queries the DeviceInfo
 * printer status, and between two tickets it asks the user to confirm through UiHelper. Each
 * non-zero status or exception goes to showPrintError, which logs it, shows a toast and asks a
 * timed question. printTickets returns 0 when the flags ask for no ticket, -1 when an exception
 * escapes, and 1 otherwise, including after a non-zero status was shown.
 */
package com.sylavex;

import android.content.Context;
import android.widget.Toast;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.logging.Level;

public final class TicketPrinter
{
    /**
     * Returns 1 when checkPrinter reports 0. A non-zero status or an exception is shown to the
     * user and gives -1.
     */
    private static int tryPrint(final String ticket, final DeviceInfo printer, final Context context, final UICallback ui)
    {
        try
        {
            final int status = printer.checkPrinter();
            if (status == 0)
                return 1;
            else
            {
                showPrintError(null, context, ui, status);
                return -1;
            }
        } catch (final Exception e) {
            showPrintError(e, context, ui, null);
            return -1;
        }
    }


    public static int printTickets(final TransactionRequest transaction, final TransactionResponse response, final DeviceInfo printer, final Context context, final UICallback ui)
    {
        final PrintTarget printTarget;
        // A successful response uses the accepted flags and any other response uses the refused
        // flags. Both branches follow the same rules.
        if (response.isSuccessful())
        {
            // The flags decide only when both are non-null; if either is null, both tickets are
            // handled customer first. Example: customer true, merchant true and merchant-first
            // true give MerchantAndCustomer. Both false returns 0 without touching the printer.
            if (transaction.printAcceptedCustomerTicket != null && transaction.printAcceptedMerchantTicket != null)
            {
                if (transaction.printAcceptedCustomerTicket && transaction.printAcceptedMerchantTicket)
                    if (transaction.printAcceptedMerchantTicketFirst)
                        printTarget = PrintTarget.MerchantAndCustomer;
                    else
                        printTarget = PrintTarget.CustomerAndMerchant;
                else if (transaction.printAcceptedCustomerTicket)
                    printTarget = PrintTarget.Customer;
                else if (transaction.printAcceptedMerchantTicket)
                    printTarget = PrintTarget.Merchant;
                else
                    return 0; /* nothing to do */
            }
            else
            {
                printTarget = PrintTarget.CustomerAndMerchant; /* default */
            }
        }
        else
        {
            if (transaction.printRefusedCustomerTicket != null && transaction.printRefusedMerchantTicket != null)
            {
                if (transaction.printRefusedCustomerTicket && transaction.printRefusedMerchantTicket)
                    if (transaction.printRefusedMerchantTicketFirst)
                        printTarget = PrintTarget.MerchantAndCustomer;
                    else
                        printTarget = PrintTarget.CustomerAndMerchant;
                else if (transaction.printRefusedCustomerTicket)
                    printTarget = PrintTarget.Customer;
                else if (transaction.printRefusedMerchantTicket)
                    printTarget = PrintTarget.Merchant;
                else
                    return 0; /* nothing to do */
            }
            else
            {
                printTarget = PrintTarget.CustomerAndMerchant; /* default */
            }
        }

        final String merchantTicket = response.getMerchantTicket();
        final String customerTicket = response.getCustomerTicket();
        final String ticket1;
        final String ticket2;
        // ticket1 is handled first. None is never chosen above, so the default branch leaves both
        // tickets null.
        switch (printTarget){
            case Merchant: ticket1 = merchantTicket; ticket2 = null; break;
            case Customer: ticket1 = customerTicket; ticket2 = null; break;
            case CustomerAndMerchant: ticket1 = customerTicket; ticket2 = merchantTicket; break;
            case MerchantAndCustomer: ticket1 = merchantTicket; ticket2 = customerTicket; break;
            default: ticket1 = null; ticket2 = null; break;
        }

        try
        {
            // Set only when the first ticket is non-empty, so the confirmation prompt appears only
            // when two tickets are handled in a row.
            boolean success = false;
            if (ticket1 != null && !ticket1.isEmpty())
            {
                success = true;
                final int status = printer.checkPrinter();
                if (status != 0)
                    showPrintError(null, context, ui, status);
            }
            if (ticket2 != null && !ticket2.isEmpty())
            {
                if (success)
                {
                    // The timeout comes from the CLI_TBT preference in seconds, default 15, giving
                    // 15000 ms. A non-numeric value throws NumberFormatException, which the catch
                    // below reports and turns into -1.
                    final int timeoutValidatorSeconds = Integer.valueOf(PrefStore.getPreference(context, "CLI_TBT", "15"));
                    UiHelper.askQuestionWithStatus(ui, "VALIDER POUR\nDEUXIEME TICKET", null, 0, timeoutValidatorSeconds * 1000, MessageCode.UNKNOWN);
                }
                // A non-zero status is shown but does not stop the method, which still returns 1.
                final int status = printer.checkPrinter();
                if (status != 0)
                    showPrintError(null, context, ui, status);
            }
        } catch (final Exception e) {
            showPrintError(e, context, ui, null);
            return -1;
        }
        response.getExtendedResultList();

        return 1;
    }

    /**
     * Callers pass either an exception or a status. The status branch unboxes message, so it must
     * be non-null whenever e is null.
     */
    private static void showPrintError(final Exception e, final Context context, final UICallback ui, final Integer message)
    {
        String displayMessage = null;
        if (e != null)
            displayMessage = e.getMessage();
        // A switch on a null String throws, so a missing exception message is first replaced with
        // the empty string.
        if (displayMessage == null)
            displayMessage = "";
        if (e != null)
        {
            switch (displayMessage)
            {
                case "Printer Cover Open": displayMessage = "Capot ouvert"; break;
                case "Paper not present": displayMessage = "Plus de papier"; break;
                case "Printer Not Ready": displayMessage = "Imprimante indisponible"; break;
                // This is the message AndroidPosDevice.checkPrinter throws, so on that device
                // nothing is logged or shown.
                case "Ignore No Printer": return;
                default: if (BufferingLogger.instance.isLoggable(Level.SEVERE)) BufferingLogger.instance.severe("printTickets() unknown message " + displayMessage); break;
            }
        }
        else
        {
            // Status 2 covers paper and cover together. Unknown codes are logged as SEVERE with an
            // empty message and still shown under the generic heading.
            switch (message)
            {
                case 1: displayMessage = "Capot ouvert"; break;
                case 2: displayMessage = "Plus de papier/Capot ouvert"; break;
                case 3: displayMessage = "Imprimante indisponible"; break;
                default: if (BufferingLogger.instance.isLoggable(Level.SEVERE)) BufferingLogger.instance.severe("printTickets() unknown message " + displayMessage); break;
            }
        }
        if (BufferingLogger.instance.isLoggable(Level.WARNING))
            BufferingLogger.instance.warning("printTickets() Received exception when printing : " + displayMessage);
        displayMessage = "ERREUR PENDANT l'IMPRESSION\n" + displayMessage;
        Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show();
        final int timeoutValidatorSeconds = 30; // 30 secs
        // Unlike the prompt between tickets, this timeout is fixed at 30 seconds, passed as 30000
        // ms.
        UiHelper.askQuestionWithStatus(ui, displayMessage, null, 0, timeoutValidatorSeconds * 1000, MessageCode.UNKNOWN);
    }
}
