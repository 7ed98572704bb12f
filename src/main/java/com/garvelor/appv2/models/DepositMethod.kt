package com.garvelor.appv2.models

// A deposit_methods document; id is the document's id (also the name of its logo drawable).
data class DepositMethod(
    var id: String = "",
    var name: String = "",
    var accountNumber: String = "",
    var note: String = ""
)
