/*
 * Decides which data-saver dialog, if any, an attachment download or send should trigger. When a
 * limited mobile connection is present, it compares the attachment size with the carrier and user
 * limits from the resource manager. For downloads it first checks the Wi-Fi sync policy. It
 * returns one of the dialog ids, or DATA_SAVER_NONE_DIALOG_ID when no dialog applies.
 */
package com.motorola.email.controller;

import android.content.Context;

import com.motorola.email.utils.ResourceManager;
import com.motorola.emailcommon.provider.Account;

public class DataSaverUtility {
  public static final int DATA_SAVER_CARRIER_RESTRICT_DOWNLOAD_DIALOG_ID = 1;
  public static final int DATA_SAVER_CARRIER_RESTRICT_SEND_DIALOG_ID = 2;
  public static final int DATA_SAVER_CARRIER_USER_CHOICE_DOWNLOAD_DIALOG_ID = 3;
  public static final int DATA_SAVER_CARRIER_USER_CHOICE_SEND_DIALOG_ID = 4;
  public static final int DATA_SAVER_NONE_DIALOG_ID = 0;
  public static final int DATA_SAVER_OPERATION_DOWNLOAD = 1;
  public static final int DATA_SAVER_OPERATION_SEND = 0;
  public static final int DATA_SAVER_SYNC_OVER_WIFI_DIALOG_ID = 5;
  public static final int SYNC_CONNECT_ANY = 255;
  public static final int SYNC_CONNECT_CEL = 1;
  public static final int SYNC_CONNECT_NONE = 0;
  public static final int SYNC_CONNECT_WIFI = 2;

  public static int isDataSaverModeOn(Context context, long attachmentsSize, long accountId, int mode)
  {
    MotorolaController controller = MotorolaController.getInstance(context);
    int dataSaverState = DATA_SAVER_NONE_DIALOG_ID;
    ResourceManager resourceManager = ResourceManager.getInstance(context);
    // Without a resource manager or a limited mobile connection, no dialog is needed and the none
    // id is returned.
    if ((resourceManager != null) && (controller.isLimitedMobileConnectionAvailable()))
    {
      boolean carrierRestrictAttach;
      boolean warnBigAttach;
      long maxAttachSize;
      long maxCarrierAttachSize;
      // Only SEND selects the sending limits; every other mode value takes the download path.
      if (mode == DATA_SAVER_OPERATION_SEND)
      {
        carrierRestrictAttach = resourceManager.getCarrierRestrictAttachForSending();
        warnBigAttach = resourceManager.getUserWarnBigAttachForSending();
        maxAttachSize = resourceManager.getMaxAttachSizeforSending();
        maxCarrierAttachSize = resourceManager.getMaxCarrierAttachSizeforSending();
      }
      else
      {
        int syncConnectPolicy = resourceManager.getWifiSyncConnect();
        // Example: policy SYNC_CONNECT_CEL (1) with a Wi-Fi-only account gives 1 & 2 = 0, so the
        // Wi-Fi dialog is returned before any size check; with another account 1 & 255 = 1 and the
        // size checks go on. A missing account counts as not Wi-Fi-only.
        if (syncConnectPolicy != SYNC_CONNECT_NONE)
        {
          Account account = Account.restoreAccountWithId(context, accountId);
          boolean accountSyncsOverWifi = (account != null) && account.isMotorolaSyncWifi();
          // Accounts restricted to Wi-Fi sync need the Wi-Fi bit, others accept any connection
          if ((syncConnectPolicy & (accountSyncsOverWifi ? SYNC_CONNECT_WIFI : SYNC_CONNECT_ANY)) == 0)
          {
            dataSaverState = DATA_SAVER_SYNC_OVER_WIFI_DIALOG_ID;
            return dataSaverState;
          }
        }
        carrierRestrictAttach = resourceManager.getCarrierRestrictAttachForDownload();
        warnBigAttach = resourceManager.getUserWarnBigAttachForDownload();
        maxAttachSize = resourceManager.getMaxAttachSizeforDownload();
        maxCarrierAttachSize = resourceManager.getMaxCarrierAttachSizeforDownload();
      }
      // Sizes are compared in whole kilobytes after truncation: a 5,243,000 byte attachment
      // against a 5,242,880 byte limit gives 5120 KB on both sides, which is not greater, so no
      // dialog.
      long maxAttachKb = maxAttachSize / 1024L;
      long attachmentsKb = attachmentsSize / 1024L;
      long maxCarrierAttachKb = maxCarrierAttachSize / 1024L;
      // The carrier limit is checked first, so when both limits are exceeded the carrier
      // restriction dialog wins over the user choice dialog.
      if ((carrierRestrictAttach) && (attachmentsKb > maxCarrierAttachKb))
      {
        dataSaverState = mode == DATA_SAVER_OPERATION_DOWNLOAD ? DATA_SAVER_CARRIER_RESTRICT_DOWNLOAD_DIALOG_ID : DATA_SAVER_CARRIER_RESTRICT_SEND_DIALOG_ID;
      } else if ((warnBigAttach) && (attachmentsKb > maxAttachKb))
      {
        dataSaverState = mode == DATA_SAVER_OPERATION_DOWNLOAD ? DATA_SAVER_CARRIER_USER_CHOICE_DOWNLOAD_DIALOG_ID : DATA_SAVER_CARRIER_USER_CHOICE_SEND_DIALOG_ID;
      }
    }
    return dataSaverState;
  }
}
