package com.example.dwddriver;

public final class R {
  private R() {}

  /**
   * Color definition.
   */
  public static final class color {
    public static int black = 0x7f050021;
    public static int white = 0x7f050528;

    private color() {}
  }

  /**
   * Drawable resources
   */
  public static final class drawable {
    public static int card_bg = 0x7f070084;
    public static int circle_green_bg = 0x7f070085;
    public static int dotted_line = 0x7f0700a0;
    public static int ic_call = 0x7f0700a4;
    public static int ic_check_circle = 0x7f0700ab;
    public static int ic_launcher_background = 0x7f0700b1;
    public static int ic_launcher_foreground = 0x7f0700b2;
    public static int ic_support = 0x7f0700bf;
    public static int ic_trip = 0x7f0700c0;
    public static int ic_whatsapp = 0x7f0700c1;
    public static int placeholder_user = 0x7f07010c;
    public static int spinner_bg = 0x7f070114;

    private drawable() {}
  }

  /**
   * ID definition.
   */
  public static final class id {
    public static int btnAadharBack = 0x7f080071;
    public static int btnAadharFront = 0x7f080072;
    public static int btnAccept = 0x7f080073;
    public static int btnAcceptRide = 0x7f080074;
    public static int btnArrived = 0x7f080075;
    public static int btnBack = 0x7f080076;
    public static int btnCollectCashAndHome = 0x7f080077;
    public static int btnCompleteTrip = 0x7f080078;
    public static int btnConfirmAccept = 0x7f080079;
    public static int btnContinue = 0x7f08007a;
    public static int btnDeclineDuty = 0x7f08007b;
    public static int btnDlBack = 0x7f08007c;
    public static int btnDlFront = 0x7f08007d;
    public static int btnFront = 0x7f08007e;
    public static int btnGetOtp = 0x7f08007f;
    public static int btnGoToPickup = 0x7f080080;
    public static int btnLeft = 0x7f080081;
    public static int btnOffline = 0x7f080082;
    public static int btnOnline = 0x7f080083;
    public static int btnPhoto1 = 0x7f080084;
    public static int btnPhoto2 = 0x7f080085;
    public static int btnPhoto3 = 0x7f080086;
    public static int btnPhoto4 = 0x7f080087;
    public static int btnPickImage = 0x7f080088;
    public static int btnPopupAccept = 0x7f080089;
    public static int btnPopupDecline = 0x7f08008a;
    public static int btnRcPhoto = 0x7f08008b;
    public static int btnRecenter = 0x7f08008c;
    public static int btnRefreshDashboard = 0x7f08008d;
    public static int btnReject = 0x7f08008e;
    public static int btnReset = 0x7f08008f;
    public static int btnRight = 0x7f080090;
    public static int btnSelfie = 0x7f080091;
    public static int btnStartTrip = 0x7f080092;
    public static int btnSubmitProfile = 0x7f080093;
    public static int btnSubmitVehicle = 0x7f080094;
    public static int btnSupportCall = 0x7f080095;
    public static int btnSupportWhatsapp = 0x7f080096;
    public static int btnUpdateProfile = 0x7f080097;
    public static int btnUpload = 0x7f080098;
    public static int btnUploadRC = 0x7f080099;
    public static int btnUploadTripPhotos = 0x7f08009a;
    public static int btnVerifyOtp = 0x7f08009b;
    public static int btnViewDetails = 0x7f08009c;
    public static int cardActiveTrip = 0x7f0800a1;
    public static int cardAssignedTrips = 0x7f0800a2;
    public static int cardAvailableRides = 0x7f0800a3;
    public static int cardTripDetails = 0x7f0800a4;
    public static int cbAgree = 0x7f0800a6;
    public static int cvMap = 0x7f0800c9;
    public static int cvViewRecentBills = 0x7f0800ca;
    public static int etAadhaar = 0x7f0800f8;
    public static int etAadharNumber = 0x7f0800f9;
    public static int etBrand = 0x7f0800fa;
    public static int etDL = 0x7f0800fb;
    public static int etDlNumber = 0x7f0800fc;
    public static int etFullName = 0x7f0800fd;
    public static int etModel = 0x7f0800fe;
    public static int etOtp = 0x7f0800ff;
    public static int etPAN = 0x7f080100;
    public static int etPhone = 0x7f080101;
    public static int etProfileAddress = 0x7f080102;
    public static int etProfileCity = 0x7f080103;
    public static int etProfileName = 0x7f080104;
    public static int etRegNo = 0x7f080105;
    public static int fabAddVehicle = 0x7f080109;
    public static int imgBack = 0x7f080135;
    public static int imgFront = 0x7f080136;
    public static int imgLeft = 0x7f080137;
    public static int imgLogo = 0x7f080138;
    public static int imgPreview1 = 0x7f080139;
    public static int imgPreview2 = 0x7f08013a;
    public static int imgPreview3 = 0x7f08013b;
    public static int imgPreview4 = 0x7f08013c;
    public static int imgPreviewSelfie = 0x7f08013d;
    public static int imgRight = 0x7f08013e;
    public static int imgShield = 0x7f08013f;
    public static int ivBillIcon = 0x7f080149;
    public static int ivDriverImage = 0x7f08014a;
    public static int ivDriverSelfie = 0x7f08014b;
    public static int layoutCallOption = 0x7f080150;
    public static int layoutCustomerContact = 0x7f080151;
    public static int layoutDutyActions = 0x7f080152;
    public static int layoutEmptyState = 0x7f080153;
    public static int layoutIncomingPopupCard = 0x7f080154;
    public static int layoutSupportContact = 0x7f080155;
    public static int layoutTripPhotos = 0x7f080156;
    public static int layoutWhatsAppOption = 0x7f080157;
    public static int llOtpSection = 0x7f080161;
    public static int mapView = 0x7f080163;
    public static int menu_earnngs = 0x7f08017d;
    public static int menu_logout = 0x7f08017e;
    public static int menu_profile = 0x7f08017f;
    public static int nav_my_vehicles = 0x7f0801a1;
    public static int previewImage = 0x7f0801f0;
    public static int progressBar = 0x7f0801f1;
    public static int progressBarVerify = 0x7f0801f2;
    public static int progressUpload = 0x7f0801f3;
    public static int rbCabDriver = 0x7f0801f8;
    public static int rbHireDriver = 0x7f0801f9;
    public static int rgServiceMode = 0x7f0801fe;
    public static int rvAssignedTrips = 0x7f080205;
    public static int rvAvailableRides = 0x7f080206;
    public static int rvBillHistory = 0x7f080207;
    public static int rvPendingBookings = 0x7f080208;
    public static int rvVehicles = 0x7f080209;
    public static int spCity = 0x7f080231;
    public static int spinnerCategory = 0x7f080234;
    public static int swipeRefresh = 0x7f08024c;
    public static int toolbar = 0x7f080273;
    public static int tvAvailableRidesCount = 0x7f080283;
    public static int tvBillBaseFare = 0x7f080284;
    public static int tvBillBookingId = 0x7f080285;
    public static int tvBillExtraKm = 0x7f080286;
    public static int tvBillGrandTotal = 0x7f080287;
    public static int tvBillNightCharge = 0x7f080288;
    public static int tvBillTollParking = 0x7f080289;
    public static int tvBillTotalDistance = 0x7f08028a;
    public static int tvBookingId = 0x7f08028b;
    public static int tvCarName = 0x7f08028c;
    public static int tvCarNumber = 0x7f08028d;
    public static int tvCustomerName = 0x7f08028e;
    public static int tvCustomerPhoneDisplay = 0x7f08028f;
    public static int tvDetailDrop = 0x7f080290;
    public static int tvDetailPickup = 0x7f080291;
    public static int tvDialogTitle = 0x7f080292;
    public static int tvDrop = 0x7f080293;
    public static int tvEmptyState = 0x7f080294;
    public static int tvHeader = 0x7f080295;
    public static int tvHistoryAmount = 0x7f080296;
    public static int tvHistoryBookingId = 0x7f080297;
    public static int tvHistoryDate = 0x7f080298;
    public static int tvMessage = 0x7f080299;
    public static int tvNoRides = 0x7f08029a;
    public static int tvPackage = 0x7f08029b;
    public static int tvPaymentMode = 0x7f08029c;
    public static int tvPickup = 0x7f08029d;
    public static int tvPopupCountdownText = 0x7f08029e;
    public static int tvPopupDropLocation = 0x7f08029f;
    public static int tvPopupPickupLocation = 0x7f0802a0;
    public static int tvPopupVehicle = 0x7f0802a1;
    public static int tvScheduleTimer = 0x7f0802a2;
    public static int tvStatus = 0x7f0802a3;
    public static int tvSupport = 0x7f0802a4;
    public static int tvTime = 0x7f0802a5;
    public static int tvTitle = 0x7f0802a6;
    public static int tvTotalEarnings = 0x7f0802a7;
    public static int tvTripRoute = 0x7f0802a8;
    public static int tvVehicleDetails = 0x7f0802a9;
    public static int tvWelcome = 0x7f0802aa;
    public static int txtBillTitle = 0x7f0802ab;
    public static int txtCustomerName = 0x7f0802ac;
    public static int txtDrop = 0x7f0802ad;
    public static int txtPickup = 0x7f0802ae;
    public static int txtVehicleInfo = 0x7f0802af;
    public static int vehicleContainer = 0x7f0802b5;

    private id() {}
  }

  /**
   * Layout resources
   */
  public static final class layout {
    public static int activity_active_trip = 0x7f0c001c;
    public static int activity_add_vehicle = 0x7f0c001d;
    public static int activity_assigned_booking = 0x7f0c001e;
    public static int activity_assigned_trips_list = 0x7f0c001f;
    public static int activity_available_rides = 0x7f0c0020;
    public static int activity_bill = 0x7f0c0021;
    public static int activity_booking_detail = 0x7f0c0022;
    public static int activity_complete_profile = 0x7f0c0023;
    public static int activity_driver_dashboard = 0x7f0c0024;
    public static int activity_driver_history = 0x7f0c0025;
    public static int activity_end_trip_photo = 0x7f0c0026;
    public static int activity_login = 0x7f0c0027;
    public static int activity_my_vehicles = 0x7f0c0028;
    public static int activity_pending_bookings = 0x7f0c0029;
    public static int activity_profile = 0x7f0c002a;
    public static int activity_reset_device = 0x7f0c002b;
    public static int activity_splash = 0x7f0c002c;
    public static int dialog_contact_options = 0x7f0c0042;
    public static int dialog_image_preview = 0x7f0c0043;
    public static int dialog_security_verification = 0x7f0c0044;
    public static int item_assigned_trip = 0x7f0c0047;
    public static int item_available_ride = 0x7f0c0048;
    public static int item_bill_history = 0x7f0c0049;
    public static int item_booking = 0x7f0c004a;
    public static int item_vehicle = 0x7f0c004b;

    private layout() {}
  }

  /**
   * Menu resources
   */
  public static final class menu {
    public static int driver_menu = 0x7f0e0000;

    private menu() {}
  }

  /**
   * Mipmap resources
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  /**
   * String definitions.
   */
  public static final class string {
    public static int app_name = 0x7f12001e;
    public static int drop_text = 0x7f120043;
    public static int gcm_defaultSenderId = 0x7f12004c;
    public static int google_api_key = 0x7f12004d;
    public static int google_app_id = 0x7f12004e;
    public static int google_crash_reporting_api_key = 0x7f12004f;
    public static int google_maps_key = 0x7f120050;
    public static int google_storage_bucket = 0x7f120051;
    public static int pending_approval = 0x7f1200c5;
    public static int pickup_text = 0x7f1200c6;
    public static int project_id = 0x7f1200cf;
    public static int server_error = 0x7f1200d4;
    public static int session_expired = 0x7f1200d5;
    public static int status_offline = 0x7f1200d9;
    public static int status_online = 0x7f1200da;
    public static int welcome_text = 0x7f1200db;

    private string() {}
  }

  /**
   * Style/theme definitions.
   */
  public static final class style {
    public static int Base_Theme_DWDDriver = 0x7f130058;
    public static int ThemeOverlay_App_DatePicker = 0x7f1302cb;
    public static int ThemeOverlay_App_TimePicker = 0x7f1302cc;
    public static int Theme_DWDDriver = 0x7f130272;

    private style() {}
  }

  /**
   * XML resources
   */
  public static final class xml {
    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;
    public static int file_paths = 0x7f150002;
    public static int network_security_config = 0x7f150008;

    private xml() {}
  }
}
