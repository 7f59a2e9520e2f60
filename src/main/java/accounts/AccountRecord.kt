package accounts

/** The account that raw contacts belong to, as the provider's account_type and account_name. */
class AccountRecord(
    val type: String,
    val name: String,
)
